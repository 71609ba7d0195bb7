/*
 * Declares the string keys that identify each screen of the app as compile-time constants, so
 * every place that names a screen uses one shared value.
 */
package com.obtelin.ticket.ui.navigation

/**
 * Each value must be unique; two constants with the same string could not be told apart as
 * destinations.
 */
object Routes {
    const val ACTIVATE = "activate"
    const val SETUP = "setup"
    /**
     * Several constant names differ from their string values, as here, so look a screen up by its
     * constant and not by its value.
     */
    const val WIZARD = "hotspot_wizard"
    const val LAUNCHER = "launcher"
    const val DASHBOARD = "dashboard"
    const val CLIENTS = "clients"
    const val TRAFFIC = "traffic"
    const val HOTSPOT = "hotspot"
    const val VOUCHERS = "vouchers"
    const val VOUCHER_CENTER = "voucher_center"
    const val VOUCHER_PRINT = "voucher_print"
    const val PLANS = "plans"
    const val PROFILES = "profiles"
    const val REMOTE_DIAGNOSTIC = "remote_diagnostic"
    const val QUEUES = "queues"
    const val FIREWALL = "firewall"
    const val HEALTH = "health"
    const val LAN_DEVICES = "lan_devices"
    const val DNS = "dns"
    const val LOGS = "logs"
    const val WIRELESS = "wireless"
    const val USER_MANAGER = "user_manager"
    const val PPPOE = "pppoe"
    const val REPORTS = "reports"
    const val SHARING = "sharing"
    const val SITE_SPEED = "site_speed"
    const val AUTO_SETUP = "auto_setup"
    const val EXPIRY = "expiry"
    const val BRIDGE = "bridge"
    const val BROWSER = "browser"
    const val TOOLS = "tools"
    const val REMOTE = "remote"
    /**
     * ASSIST and REMOTE are distinct keys, "remote_assist" and "remote"; changing one must not
     * make it equal to the other.
     */
    const val ASSIST = "remote_assist"
    const val ADD_USER = "add_user"
    const val SUBSCRIPTION = "subscription"
    const val ACCOUNT = "account"
    const val CHECKOUT = "checkout"
    /**
     * The value "bypass_free_access" is longer than the constant's name suggests, so search for
     * BYPASS rather than the string.
     */
    const val BYPASS = "bypass_free_access"
    const val COOKIES = "cookies"
    const val GLOBAL_SEARCH = "global_search"
    const val PORTS = "ports"
    const val PORTAL = "portal"
    const val PORTAL_STUDIO = "portal_studio"
    const val CAPSMAN = "capsman"
    const val CONSUMPTION = "consumption"
    const val DHCP_LEASES = "dhcp_leases"
    const val EXPIRED_LOG = "expired_log"
    const val IP_BINDINGS = "ip_bindings"
    const val FLEET = "fleet"
    const val BACKUP = "backup"
    const val NOTIFICATIONS = "notifications"
    const val ALERTS = "alerts"
    const val ROUTERS = "routers"
    /**
     * ROUTER_DETAIL holds only a plain key with no argument placeholder, so any router identifier
     * has to be passed some other way.
     */
    const val ROUTER_DETAIL = "router_detail"
    const val ZONE = "zone"
    const val CONFIG = "config"
    const val PLAN_EDIT = "plan_edit"
    const val PLAN_CREATE = "plan_create"
    const val SPEED = "speed_doctor"
    const val NET_BOOST = "net_boost"
    const val MONITOR = "monitor"
    const val WIFI_CONFIG = "wifi_config"
    const val WIFI_HUB = "wifi_hub"
    const val ANALYTICS = "analytics"
    const val SECURITY = "security_vpn"
    const val SSH = "ssh"
    const val SETTINGS = "settings"
    const val NETWORK_MAP = "network_map"
    const val ROAMING = "roaming"
    /**
     * DOCTOR maps to "router_doctor" and SPEED to "speed_doctor"; both share the "doctor" suffix
     * but are different screens.
     */
    const val DOCTOR = "router_doctor"
    const val SCHEDULER = "scheduler"
    const val USAGE = "usage_control"
    const val NAMED_ACCOUNTS = "named_accounts"
    const val TICKETS = "tickets"
    /**
     * TICKET_CREATE and TICKET_TOPUP are separate keys next to TICKETS; each needs its own value.
     */
    const val TICKET_CREATE = "ticket_create"
    const val TICKET_TOPUP = "ticket_topup"
    const val ROUTER_UPDATE = "router_update"
    const val ROUTER_FILES = "router_files"
}
