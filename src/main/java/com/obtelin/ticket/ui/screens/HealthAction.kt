/*
 * Lists the follow-up actions a HealthIssue may carry in its action field.
 */
package com.obtelin.ticket.ui.screens

    internal enum class HealthAction { REPAIR, UPDATE, EXPIRY, OPEN }
