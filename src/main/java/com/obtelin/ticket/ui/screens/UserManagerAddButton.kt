/*
 * Builds the add-user confirmation button, whose click hides the dialog and then, in a coroutine
 * on the given scope, asks the service to create the account from the dialog's text states. The
 * outcome is written to a shared message state as a success flag plus text. A shared reload
 * routine then refreshes the status and every list state held by the screen.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.usermanager.UserManagerService
import com.obtelin.ticket.data.usermanager.UserManagerService.Flavor
import com.obtelin.ticket.data.usermanager.UserManagerService.Status
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Confirm button of the add-user dialog: closes the dialog, creates the
 * account (blank profile means none, unparsable shared-users count means 1),
 * reports the outcome and reloads the lists.
 */
internal class UserManagerAddButton(
  private val scope: CoroutineScope,
  private val service: UserManagerService,
  private val flavor: Flavor,
  private val name: MutableState<String>,
  private val showAdd: MutableState<Boolean>,
  private val pass: MutableState<String>,
  private val prof: MutableState<String>,
  private val shared: MutableState<String>,
  private val message: MutableState<Pair<Boolean, String>?>,
  private val loading: MutableState<Boolean>,
  private val status: MutableState<Status?>,
  private val users: MutableState<List<Map<String, String>>>,
  private val profiles: MutableState<List<Map<String, String>>>,
  private val sessions: MutableState<List<Map<String, String>>>,
  private val limits: MutableState<List<Map<String, String>>>,
  private val profLimits: MutableState<List<Map<String, String>>>,
  private val userProfiles: MutableState<List<Map<String, String>>>,
) {
  @Composable
  operator fun invoke() {
    // A name made only of spaces keeps the button disabled.
    TextButton(
      enabled = name.value.isNotBlank(),
      onClick = {
        showAdd.value = false
        scope.launch {
          // The states are read when the coroutine runs; a shared field of "3" passes 3, while ""
          // or "abc" passes 1.
          val r = service.addUser(flavor, name.value, pass.value,
            prof.value.takeIf { it.isNotBlank() }, shared.value.toIntOrNull() ?: 1)
          if (r.isSuccess) message.value = true to Strings.tr(
            "Compte « ${name.value} » créé.",
            "Created.")
          // A failure sets the flag to false, with empty text when the exception has no message.
          r.exceptionOrNull()?.let { message.value = false to (it.message ?: "") }
          // Runs after both success and failure.
          reload(service, loading, status, users, profiles, sessions, limits, profLimits, userProfiles)
        }
      }) { Text(Strings.tr("Ajouter", "Add")) }
  }
}
