/*
 * Bundles plans and settings into one record that kotlinx.serialization can encode and decode.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits any field still succeeds; darkTheme
 * is nullable and stays null when absent.
 */
@Serializable
data class AppBackup(
    val version: Int = 2,
    val plans: List<InternetPlan> = emptyList(),
    val currency: String = "USD",
    val businessName: String = "Sample Hotspot",
    val operatorName: String = "",
    val portalTemplate: String = "obtelin",
    val language: String = "FR",
    val darkTheme: Boolean? = null,
    val routerName: String = "",
    val hotspotDns: String = "wifi.zone",
    val voucherDesign: String = "CARD"
)
