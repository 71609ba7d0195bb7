/*
 * Binds a single-line outlined search field to a query state owned by the caller.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obtelin.ticket.ui.i18n.Strings

internal class NetworkMapScreenSearchField(private val query: MutableState<String>) {
    @Composable
    operator fun LazyItemScope.invoke() {
                            OutlinedTextField(
                                value = query.value,
                                onValueChange = remember<(String) -> Unit> { { query.value = it.take(40) } },
                                label = { Text(Strings.tr("Rechercher sur le réseau local", "Search on the local network")) },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth()
                            )
                        
    }
}
