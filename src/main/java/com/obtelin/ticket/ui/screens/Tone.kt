/*
 * Marks a message as an error, as information or as a success.
 */
package com.obtelin.ticket.ui.screens

internal enum class Tone {
    ERROR,
    INFO,
    SUCCESS,
}
