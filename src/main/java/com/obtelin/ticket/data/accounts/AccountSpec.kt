package com.obtelin.ticket.data.accounts

/** Ce que l'opérateur veut imposer pour un compte. */
data class AccountSpec(
    val name: String,
    val password: String,
    val kind: AccountKind = AccountKind.CLIENT,

    val plan: String = "",
    val lifetime: Boolean = false,           // plan « à vie », sans date
    val until: String? = null,               // date butoir
    val rate: String = "",                   // « download/upload » façon MikroTik

    val devices: Int = 1,
    val deviceMode: DeviceMode = DeviceMode.SIMULTANEOUS,
    val macs: List<String> = emptyList(),

    val uptimeMinutes: Long? = null,
    val dataMb: Long? = null,
    val fupGb: Double? = null,
    val fupRate: String = "512k/1M",
    val monthlyReset: Boolean = false,

    val blocked: Set<String> = emptySet(),
    val note: String = "",
)
