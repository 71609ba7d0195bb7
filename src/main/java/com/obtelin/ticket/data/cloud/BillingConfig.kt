package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Billing settings: trial, quota enforcement, payment gateways and currencies.
 */
@Serializable
data class BillingConfig(
    val trialEnabled: Boolean = true,
    val trialDurationMinutes: Int = 10,
    val trialUsed: Boolean = false,
    val enforceQuota: Boolean = false,
    val gateways: List<String> = emptyList(),
    val defaultGateway: String = "cinetpay",
    val payCurrencies: List<String> = listOf("USD", "CDF"),
    val defaultCurrency: String = "USD",
    /** CDF per 1 USD. */
    val usdCdfRate: Double = 2800.0,
    val catalogVersion: String = "",
)
