/*
 * Names four authentication modes: SIGN_IN, SIGN_UP, FORGOT and VERIFY, visible only in this file.
 */
package com.obtelin.ticket.ui.screens

private enum class AuthMode { SIGN_IN, SIGN_UP, FORGOT, VERIFY }
