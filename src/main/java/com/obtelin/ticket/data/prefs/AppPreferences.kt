package com.obtelin.ticket.data.prefs

import com.obtelin.ticket.platform.SecureStorage
import com.obtelin.ticket.platform.secureRandomIndex
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Persistent app settings (business name, operator, and the last chosen
 * ticket-form options so the generator opens pre-filled). Backed by a [SecureStorage]
 * so values survive restarts.
 */
class AppPreferences(private val storage: SecureStorage) {

    /** The router whose settings are currently in effect (set on switch / entry / import). */
    var activeRouterId: String? = null

    // VPS router id for a local legacy router. Device-level (not scoped to the local id).
    fun vpsRouterId(routerId: String): String? = storage.get("vps_router_id_$routerId")
    fun setVpsRouterId(routerId: String, cloudId: String) =
        storage.put("vps_router_id_$routerId", cloudId)

    /** Read a setting for the active router: per-router key → device-wide key → null. */
    private fun scopedGet(key: String): String? {
        val rid = activeRouterId
        if (rid != null) storage.get("${rid}_$key")?.let { return it }
        return storage.get(key)
    }

    /** Write a setting scoped to the active router (device-wide if none active). */
    private fun scopedPut(key: String, value: String) =
        storage.put(if (activeRouterId != null) "${activeRouterId}_$key" else key, value)

    /** The UI language tag (e.g. "en"); empty = follow the system locale. */
    var language: String
        get() = storage.get(KEY_LANGUAGE) ?: ""
        set(v) = storage.put(KEY_LANGUAGE, v)

    /** Explicit dark/light override; `null` = follow the system. Global. */
    var darkThemeOverride: Boolean?
        get() = storage.get(KEY_THEME)?.let { it == "true" }
        set(v) = if (v == null) storage.remove(KEY_THEME) else storage.put(KEY_THEME, v.toString())

    var operatorName: String
        get() = storage.get(KEY_OPERATOR) ?: ""
        set(v) = storage.put(KEY_OPERATOR, v)

    // ----- per-router scoped settings -----

    var businessName: String
        get() = scopedGet(KEY_BUSINESS) ?: "ObteLin Ticket"
        set(v) = scopedPut(KEY_BUSINESS, v)

    var currency: String
        get() = scopedGet(KEY_CURRENCY) ?: ""
        set(v) = scopedPut(KEY_CURRENCY, v)

    /** The given router's currency, else the device-wide one. */
    fun currencyForRouter(routerId: String?): String =
        (routerId?.let { storage.get("${it}_$KEY_CURRENCY") }) ?: (storage.get(KEY_CURRENCY) ?: "")

    /** Hosted portal template id. */
    var portalTemplate: String
        get() = scopedGet(KEY_PORTAL) ?: "obtelin"
        set(v) = scopedPut(KEY_PORTAL, v)

    /** Default login domain (hotspot DNS name). */
    var hotspotDns: String
        get() = scopedGet(KEY_HOTSPOT_DNS) ?: "wifi.zone"
        set(v) = scopedPut(KEY_HOTSPOT_DNS, v)

    /** Default voucher design (a VoucherDesign id). */
    var voucherDesign: String
        get() = scopedGet(KEY_VOUCHER_DESIGN) ?: "CARD"
        set(v) = scopedPut(KEY_VOUCHER_DESIGN, v)

    /** Voucher print options — show the price line on printed vouchers (default on). */
    var voucherShowPrice: Boolean
        get() = scopedGet("voucher_show_price") != "false"
        set(v) = scopedPut("voucher_show_price", v.toString())

    /** Draw cut guides between stacked vouchers (default off). */
    var voucherCutGuides: Boolean
        get() = scopedGet("voucher_cut_guides") == "true"
        set(v) = scopedPut("voucher_cut_guides", v.toString())

    /** Render vouchers in monochrome (default off). */
    var voucherMonochrome: Boolean
        get() = scopedGet("voucher_monochrome") == "true"
        set(v) = scopedPut("voucher_monochrome", v.toString())

    /** Small footer caption printed on every voucher (at most 120 chars). Empty = none. */
    var voucherFooter: String
        get() = scopedGet("voucher_footer") ?: ""
        set(v) = scopedPut("voucher_footer", v.take(120))

    /** Last-used ticket options, so the generator remembers and pre-fills them. */
    var lastTicketCount: Int
        get() = scopedGet("last_ticket_count")?.toIntOrNull() ?: 1
        set(v) = scopedPut("last_ticket_count", v.toString())
    var lastTicketPrefix: String
        get() = scopedGet("last_ticket_prefix") ?: ""
        set(v) = scopedPut("last_ticket_prefix", v.take(20))
    var lastTicketServer: String
        get() = scopedGet("last_ticket_server") ?: "all"
        set(v) = scopedPut("last_ticket_server", v)
    var lastTicketPinLength: Int
        get() = scopedGet("last_ticket_pin_len")?.toIntOrNull() ?: 8
        set(v) = scopedPut("last_ticket_pin_len", v.toString())
    var lastCredentialType: String
        get() = scopedGet("last_credential_type") ?: "VOUCHER_CODE"
        set(v) = scopedPut("last_credential_type", v)
    var lastCharMode: String
        get() = scopedGet("last_char_mode") ?: "NUMBERS"
        set(v) = scopedPut("last_char_mode", v)

    /** Last Studio portal version pushed to the router. Per-router. */
    var deployedPortalVersion: String
        get() = scopedGet(KEY_PORTAL_VERSION) ?: ""
        set(v) = scopedPut(KEY_PORTAL_VERSION, v)

    /** Studio full portal config JSON per router; null clears it. */
    fun studioPortal(routerId: String): String? = storage.get("${routerId}_studio_portal")
    fun setStudioPortal(routerId: String, json: String?) =
        if (json == null) storage.remove("${routerId}_studio_portal")
        else storage.put("${routerId}_studio_portal", json)

    /** Printer address. Empty = automatic. */
    var printerAddress: String
        get() = scopedGet(KEY_PRINTER_ADDRESS) ?: ""
        set(v) = scopedPut(KEY_PRINTER_ADDRESS, v)

    /** Printer paper width in characters per line; 32 fits 58 mm paper. */
    val printerWidth: Int
        get() = scopedGet(KEY_PRINTER_WIDTH)?.toIntOrNull()?.takeIf { it > 0 } ?: 32

    /** Offline mode: new plans stay on the phone and are not pushed to the router. Default off. */
    val isOfflineMode: Flow<Boolean>
        get() = flowOf(storage.get(KEY_OFFLINE_MODE) == "true")

    /** Router-down tracking: whether monitoring is on and the ping interval. */
    var monitorEnabled: Boolean
        get() = storage.get(KEY_MONITOR) != "false"   // default ON
        set(v) = storage.put(KEY_MONITOR, v.toString())
    var monitorIntervalSec: Int
        get() = storage.get(KEY_MONITOR_INTERVAL)?.toIntOrNull() ?: 60
        set(v) = storage.put(KEY_MONITOR_INTERVAL, v.toString())

    /** Time-based expiry monitoring. Default ON; retention 7 days, clamped to -1..365. */
    var expiryGuardEnabled: Boolean
        get() = storage.get("pref_expiry_guard") != "false"
        set(v) = storage.put("pref_expiry_guard", v.toString())
    var expiryRetentionDays: Int
        get() = storage.get("pref_expiry_retention")?.toIntOrNull()?.coerceIn(-1, 365) ?: 7
        set(v) = storage.put("pref_expiry_retention", v.coerceIn(-1, 365).toString())
    /** Activity notifications. Default ON. */
    var activityNotifications: Boolean
        get() = storage.get("pref_activity_notif") != "false"
        set(v) = storage.put("pref_activity_notif", v.toString())

    /** Daily summary push at this local hour (0–23); default 20 (8 PM). */
    var dailyReportHour: Int
        get() = storage.get("pref_daily_report_hour")?.toIntOrNull()?.coerceIn(0, 23) ?: 20
        set(v) = storage.put("pref_daily_report_hour", v.coerceIn(0, 23).toString())

    // Per-category notification toggles (all default ON).
    var notifySales: Boolean
        get() = storage.get("pref_notif_sales") != "false"
        set(v) = storage.put("pref_notif_sales", v.toString())
    var notifyExpired: Boolean
        get() = storage.get("pref_notif_expired") != "false"
        set(v) = storage.put("pref_notif_expired", v.toString())
    var notifyRemoved: Boolean
        get() = storage.get("pref_notif_removed") != "false"
        set(v) = storage.put("pref_notif_removed", v.toString())
    var notifyExpiringSoon: Boolean
        get() = storage.get("pref_notif_soon") != "false"
        set(v) = storage.put("pref_notif_soon", v.toString())
    var dailyReportEnabled: Boolean
        get() = storage.get("pref_notif_daily") != "false"
        set(v) = storage.put("pref_notif_daily", v.toString())

    // Quota warning state.
    var quotaRemaining: Int
        get() = storage.get("quota_remaining")?.toIntOrNull() ?: -2
        set(v) = storage.put("quota_remaining", v.toString())
    var quotaMonth: String
        get() = storage.get("quota_month") ?: ""
        set(v) = storage.put("quota_month", v)
    var quotaAlerted: String
        get() = storage.get("quota_alerted") ?: ""
        set(v) = storage.put("quota_alerted", v)
    var quotaPendingUsed: Int
        get() = storage.get("quota_pending")?.toIntOrNull() ?: 0
        set(v) = storage.put("quota_pending", v.coerceAtLeast(0).toString())

    /** Expiry journal JSON, per router. */
    fun expiryJournalJson(routerId: String): String =
        storage.get("${routerId}_expiry_journal") ?: "[]"
    fun setExpiryJournalJson(routerId: String, value: String) =
        storage.put("${routerId}_expiry_journal", value)
    fun expiryJournalStarted(routerId: String): Boolean =
        storage.get("${routerId}_expiry_journal_on") == "1"
    fun setExpiryJournalStarted(routerId: String) =
        storage.put("${routerId}_expiry_journal_on", "1")
    /** Customer-voucher snapshot JSON per router. */
    fun voucherSnapshot(routerId: String): String =
        storage.get("${routerId}_voucher_snapshot") ?: ""
    fun setVoucherSnapshot(routerId: String, value: String) =
        storage.put("${routerId}_voucher_snapshot", value)
    /** Daily-report once-per-day marker per router. */
    fun lastDailyReport(routerId: String): String =
        storage.get("${routerId}_daily_report") ?: ""
    fun setLastDailyReport(routerId: String, day: String) =
        storage.put("${routerId}_daily_report", day)
    /** Expiry Guard summary text per router. */
    fun expiryGuardSummary(routerId: String): String? = storage.get("${routerId}_expiry_summary")
    fun setExpiryGuardSummary(routerId: String, value: String) =
        storage.put("${routerId}_expiry_summary", value)
    /** Shared cross-feature hint stored under a caller-supplied key. */
    fun routeHint(key: String): String? = storage.get(key)
    fun setRouteHint(key: String, value: String) = storage.put(key, value)
    /** Router Watchdog: per-router last reachable state (true = up). */
    fun monitorLastState(routerId: String): Boolean? =
        storage.get("mon_state_$routerId")?.let { it == "" }
    fun setMonitorLastState(routerId: String, up: Boolean) =
        storage.put("mon_state_$routerId", if (up) "" else "down")
    /** Router Watchdog: per-router consecutive ping-failure streak. */
    fun monitorFailCount(routerId: String): Int = storage.get("mon_fail_$routerId")?.toIntOrNull() ?: 0
    fun setMonitorFailCount(routerId: String, n: Int) = storage.put("mon_fail_$routerId", n.toString())
    /** Per-router internet-reachable latch (1/0); absent = unknown. */
    fun monitorLastInternet(routerId: String): Boolean? =
        storage.get(routerId)?.let { it == "1" }
    fun setMonitorLastInternet(routerId: String, up: Boolean) =
        storage.put(routerId, if (up) "1" else "0")

    /** "Sum of all routers" auto-refresh interval in seconds. */
    var fleetRefreshSec: Int
        get() = storage.get(KEY_FLEET_REFRESH)?.toIntOrNull() ?: 30
        set(v) = storage.put(KEY_FLEET_REFRESH, v.toString())

    /** Sound alerts (default ON). */
    var soundEnabled: Boolean
        get() = storage.get(KEY_SOUND) != "false"
        set(v) = storage.put(KEY_SOUND, v.toString())

    /**
     * Device-wide "seen & ignored" LAN-discovery fingerprints. The user can tick
     * "don't show this one again" to keep a discovered router out of future
     * suggestion lists. Stored as one comma-separated string; an empty set
     * removes the key.
     */
    var ignoredLanRouters: Set<String>
        get() = (storage.get(KEY_IGNORED_LAN) ?: "").split(',').filter { it.isNotBlank() }.toSet()
        set(v) = if (v.isEmpty()) storage.remove(KEY_IGNORED_LAN)
        else storage.put(KEY_IGNORED_LAN, v.joinToString(","))

    /** ObteLin console session token (null = signed out). */
    var cloudToken: String?
        get() = storage.get(KEY_CLOUD_TOKEN)?.ifBlank { null }
        set(v) = if (v.isNullOrBlank()) storage.remove(KEY_CLOUD_TOKEN)
        else storage.put(KEY_CLOUD_TOKEN, v)

    /** The ObteLin server this app talks to; blank/unset → the default install. */
    var cloudBaseUrl: String
        get() = storage.get(KEY_CLOUD_BASE)?.ifBlank { null } ?: DEFAULT_CLOUD_BASE_URL
        set(v) = v.trim().let {
            if (it.isBlank() || it == DEFAULT_CLOUD_BASE_URL) storage.remove(KEY_CLOUD_BASE)
            else storage.put(KEY_CLOUD_BASE, it)
        }

    val isDefaultCloudServer: Boolean get() = storage.get(KEY_CLOUD_BASE).isNullOrBlank()

    /** Online-mode Hotspot-User backend API base URL (null/blank = unset). Device-level. */
    var vpsApiBaseUrl: String?
        get() = storage.get(KEY_VPS_API_BASE)?.ifBlank { null }
        set(v) = if (v.isNullOrBlank()) storage.remove(KEY_VPS_API_BASE)
        else storage.put(KEY_VPS_API_BASE, v.trim())

    /** Optional edge URL for the VPS API (null/blank = unset). Device-level. */
    var vpsEdgeUrl: String?
        get() = storage.get(KEY_VPS_EDGE_URL)?.ifBlank { null }
        set(v) = if (v.isNullOrBlank()) storage.remove(KEY_VPS_EDGE_URL)
        else storage.put(KEY_VPS_EDGE_URL, v.trim())

    var vpsApiToken: String?
        get() = storage.get(KEY_VPS_API_TOKEN)?.ifBlank { null }
        set(v) = if (v.isNullOrBlank()) storage.remove(KEY_VPS_API_TOKEN)
        else storage.put(KEY_VPS_API_TOKEN, v)

    /** Developer mode; gates debug/dev-only controls. Default false. Device-level. */
    var developerMode: Boolean
        get() = storage.get(KEY_DEV_MODE) == "true"
        set(v) = if (v) storage.put(KEY_DEV_MODE, "true") else storage.remove(KEY_DEV_MODE)

    /** When the last local→cloud backup ran (0 = never). Device-level. */
    var lastCloudBackupMs: Long
        get() = storage.get(KEY_CLOUD_BACKUP_AT)?.toLongOrNull() ?: 0L
        set(v) = storage.put(KEY_CLOUD_BACKUP_AT, v.toString())

    /** The account the user last signed into the Data hub with. Device-level, not per-router. */
    var dataAccountId: String?
        get() = storage.get(KEY_DATA_ACCOUNT)?.ifBlank { null }
        set(v) = if (v.isNullOrBlank()) storage.remove(KEY_DATA_ACCOUNT)
                 else storage.put(KEY_DATA_ACCOUNT, v)

    /** Cached console session JSON (null/blank clears it). */
    var cloudSessionCache: String?
        get() = storage.get(KEY_CLOUD_SESSION)?.ifBlank { null }
        set(v) = if (v.isNullOrBlank()) storage.remove(KEY_CLOUD_SESSION)
        else storage.put(KEY_CLOUD_SESSION, v)

    /** Support configuration, stored as raw JSON ("{}" when unset). */
    var supportConfigJson: String
        get() = storage.get("pref_support_config") ?: "{}"
        set(v) = storage.put("pref_support_config", v)

    /** Cached Google OAuth Web client id. Blank = not known yet; a blank value clears it. */
    var googleClientIdCache: String
        get() = storage.get(KEY_GOOGLE_CLIENT) ?: ""
        set(v) = if (v.isBlank()) storage.remove(KEY_GOOGLE_CLIENT)
                 else storage.put(KEY_GOOGLE_CLIENT, v.trim())

    /** The console sign-in email last used (trimmed). */
    var lastSignInEmail: String
        get() = storage.get(KEY_LAST_EMAIL) ?: ""
        set(v) = storage.put(KEY_LAST_EMAIL, v.trim())

    /** The saved cloud accounts as a JSON array ("[]" when unset). */
    var savedCloudAccountsJson: String
        get() = storage.get(KEY_SAVED_ACCOUNTS) ?: "[]"
        set(v) = storage.put(KEY_SAVED_ACCOUNTS, v)

    /** True once the user has made an explicit activation choice. */
    var activationDecided: Boolean
        get() = storage.get(KEY_ACTIVATION_DECIDED) == "true"
        set(v) = if (v) storage.put(KEY_ACTIVATION_DECIDED, "true")
                 else storage.remove(KEY_ACTIVATION_DECIDED)

    /** Stable per-device id, minted once: an opaque 16-hex token. */
    fun deviceId(): String {
        storage.get(KEY_DEVICE_ID)?.let { return it }
        val chars = "0123456789abcdef"
        val id = buildString(16) { repeat(16) { append(chars.random()) } }
        storage.put(KEY_DEVICE_ID, id)
        return id
    }

    // ---- per-router backup / restore ----

    /** The router-scoped settings included in a backup/restore. */
    private val scopedKeys = listOf(
        KEY_BUSINESS, KEY_CURRENCY, KEY_PORTAL, KEY_HOTSPOT_DNS, KEY_VOUCHER_DESIGN,
        KEY_PORTAL_VERSION, KEY_PRINTER_ADDRESS,
    )

    /** Export a router's non-null scoped settings (for the backup file). */
    fun exportScopedSettings(routerId: String): Map<String, String> =
        scopedKeys.mapNotNull { k -> storage.get("${routerId}_$k")?.let { k to it } }.toMap()

    /** Restore scoped settings back under [routerId]; keys outside the scoped list are ignored. */
    fun importScopedSettings(routerId: String, values: Map<String, String>) {
        values.forEach { (k, v) -> if (k in scopedKeys) storage.put("${routerId}_$k", v) }
    }

    /** Drop a router's scoped settings. */
    fun clearScopedSettings(routerId: String) = scopedKeys.forEach { storage.remove("${routerId}_$it") }

    /** Global settings carried by a backup. All keys are device-wide (read with plain
     *  storage.get, not scoped), so restoring them is a plain put. */
    private val globalKeys = listOf(KEY_LANGUAGE, KEY_OPERATOR, KEY_THEME, KEY_SOUND)

    /** Export this device's global (device-wide) settings, for the backup envelope. */
    fun exportGlobalSettings(): Map<String, String> =
        globalKeys.mapNotNull { k -> storage.get(k)?.let { k to it } }.toMap()

    /** Restore device-wide global settings. Global keys aren't scoped, so a plain put —
     *  unlike [importScopedSettings], which writes under the given router's prefix. */
    fun importGlobalSettings(values: Map<String, String>) {
        values.forEach { (k, v) -> if (k in globalKeys) storage.put(k, v) }
    }

    // ---- app-lock PIN — stored as a plain PIN string ----

    val appPin: String? get() = storage.get(KEY_PIN)?.ifBlank { null }
    val hasPin: Boolean get() = appPin != null

    /** Set or clear the app-lock PIN (null/blank clears it). Device-wide, not scoped. */
    var pin: String?
        get() = appPin
        set(pin) = if (pin.isNullOrBlank()) storage.remove(KEY_PIN) else storage.put(KEY_PIN, pin)

    /** True if [pin] matches the configured app-lock PIN. */
    fun checkPin(pin: String): Boolean = appPin == pin

    /** The device activity log as a JSON array ("[]" when unset). Global. */
    var activityLogJson: String
        get() = storage.get("pref_activity_log") ?: "[]"
        set(v) = storage.put("pref_activity_log", v)

    /** The `time` of the newest activity entry the user has seen (0 = none). */
    var activityLastSeenMs: Long
        get() = storage.get("pref_activity_seen")?.toLongOrNull() ?: 0L
        set(v) = storage.put("pref_activity_seen", v.toString())

    /** The device-local alert log as a JSON array ("[]" when unset). Device-wide, not scoped. */
    var alertLogJson: String
        get() = storage.get(KEY_ALERT_LOG) ?: "[]"
        set(v) = storage.put(KEY_ALERT_LOG, v)

    /** Updater: the most-recent version code the user dismissed. 0 = none dismissed. Device-level. */
    var dismissedUpdateCode: Long
        get() = storage.get(KEY_UPDATE_DISMISSED)?.toLongOrNull() ?: 0L
        set(v) = storage.put(KEY_UPDATE_DISMISSED, v.toString())

    /** A stable per-install opaque id (32 lowercase hex, securely random), minted once. */
    val installId: String
        get() = storage.get("app_install_id") ?: run {
            val chars = "0123456789abcdef"
            val id = buildString { repeat(32) { append(chars[secureRandomIndex(chars.length)]) } }
            storage.put("app_install_id", id); id
        }

    /** Updater: "auto-download updates on WiFi". Default on. Device-level. */
    var autoDownloadUpdatesWifi: Boolean
        get() = storage.get(KEY_UPDATE_AUTO_WIFI) != "false"
        set(v) = storage.put(KEY_UPDATE_AUTO_WIFI, v.toString())

    /** Updater: the prepared update package's file path and version code. Device-wide. */
    var preparedUpdatePath: String
        get() = storage.get("pref_prepared_update_path") ?: ""
        set(v) = storage.put("pref_prepared_update_path", v)

    var preparedUpdateCode: Long
        get() = storage.get("pref_prepared_update_code")?.toLongOrNull() ?: 0L
        set(v) = storage.put("pref_prepared_update_code", v.toString())

    /** True once the first-launch onboarding was seen or skipped. */
    var onboardingSeen: Boolean
        get() = storage.get(KEY_ONBOARDING_SEEN) == "true"
        set(v) = if (v) storage.put(KEY_ONBOARDING_SEEN, "true") else storage.remove(KEY_ONBOARDING_SEEN)

    private companion object {
        const val KEY_LANGUAGE = "pref_language"
        const val KEY_BUSINESS = "pref_business_name"
        const val KEY_OPERATOR = "pref_operator_name"
        const val KEY_CURRENCY = "pref_currency"
        const val KEY_PORTAL = "pref_portal_template"
        const val KEY_HOTSPOT_DNS = "pref_hotspot_dns"
        const val KEY_VOUCHER_DESIGN = "pref_voucher_design"
        const val KEY_PORTAL_VERSION = "pref_deployed_portal_version"
        const val KEY_VPS_API_BASE = "pref_vps_api_base_url"
        const val KEY_VPS_API_TOKEN = "pref_vps_api_token"
        const val KEY_VPS_EDGE_URL = "pref_vps_edge_url"
        const val KEY_PRINTER_ADDRESS = "pref_printer_address"
        const val KEY_PRINTER_WIDTH = "pref_printer_width"
        const val KEY_OFFLINE_MODE = "pref_offline_mode"
        const val KEY_MONITOR = "pref_monitor_enabled"
        const val KEY_MONITOR_INTERVAL = "pref_monitor_interval"
        const val KEY_THEME = "pref_dark_theme"
        const val KEY_FLEET_REFRESH = "pref_fleet_refresh"
        const val KEY_SOUND = "pref_sound_enabled"
        const val KEY_IGNORED_LAN = "pref_ignored_lan_routers"
        const val KEY_PIN = "pref_app_pin"
        const val KEY_ALERT_LOG = "pref_alert_log"
        const val KEY_UPDATE_DISMISSED = "pref_update_dismissed_code"
        const val KEY_UPDATE_AUTO_WIFI = "pref_update_auto_wifi"
        const val KEY_DEV_MODE = "pref_developer_mode"
        const val KEY_ONBOARDING_SEEN = "pref_onboarding_seen"
        const val KEY_CLOUD_BACKUP_AT = "pref_cloud_backup_at"
        const val KEY_DATA_ACCOUNT = "pref_data_account_id"
        const val KEY_CLOUD_SESSION = "pref_cloud_session"
        const val KEY_CLOUD_TOKEN = "pref_cloud_token"
        const val KEY_GOOGLE_CLIENT = "pref_google_client_id"
        const val KEY_LAST_EMAIL = "pref_last_signin_email"
        const val KEY_SAVED_ACCOUNTS = "pref_saved_cloud_accounts"
        const val KEY_CLOUD_BASE = "pref_cloud_base_url"
        const val KEY_ACTIVATION_DECIDED = "pref_activation_decided"
        const val KEY_DEVICE_ID = "pref_device_id"
        /** Default console server; self-hosters override this in Settings. */
        const val DEFAULT_CLOUD_BASE_URL = "https://console.example"
    }
}
