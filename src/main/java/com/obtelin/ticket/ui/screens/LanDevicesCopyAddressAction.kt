/*
 * Copy callback for one device that rewrites its URL with rehost against the gateway. It puts the
 * result on the clipboard, using empty text when rehost yields null, then posts a confirmation
 * into the shared info message.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.obtelin.ticket.data.cloud.VpsDevice
import com.obtelin.ticket.ui.i18n.Strings

internal class LanDevicesCopyAddressAction(
  private val clipboard: ClipboardManager,
  private val device: VpsDevice,
  private val gateway: String?,
  private val info: MutableState<String?>
) : () -> Unit {

  override operator fun invoke() {
    clipboard.setText(AnnotatedString(rehost(gateway, device.url) ?: ""))
    // rehost is called a second time here, and only the French text includes the copied address.
    info.value = Strings.tr("Adresse copi\u00e9e : ${rehost(gateway, device.url)}", "Copied")
  }
}
