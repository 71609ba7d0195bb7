/*
 * Refreshes billing from the cloud API and, on success only, updates the session's subscription
 * and billing config; a failed call leaves the session unchanged.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.ObteLinApiClient

internal suspend fun accountScreenRefreshBilling(
    client: ObteLinApiClient,
    session: CloudSession,
) {
    client.billingStatus().onSuccess { billing ->
        session.updateSubscription(billing.toSubscriptionState())
        session.updateBillingConfig(billing.config)
    }
}
