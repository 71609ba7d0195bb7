/*
 * The route lists the shell reads to decide which chrome and gate a route gets: the start-flow
 * routes shown without chrome, the routes that need the router live, the routes that need a cloud
 * account and the routes open without a paid plan.
 */
package com.obtelin.ticket.ui.navigation

/** Pattern of the checkout route, whose arguments AppNavHostCheckout reads. */
internal const val CHECKOUT_ROUTE = "${Routes.CHECKOUT}/{plan}/{months}/{currency}/{onboarding}"

/** Start-flow routes: shown full screen, without top bar, bottom bar, banners or gates. */
internal val START_FLOW_ROUTES = setOf(Routes.ACTIVATE, Routes.SETUP, Routes.LAUNCHER, CHECKOUT_ROUTE)

/** Routes that read or write the router live; covered by OfflineGate while it does not answer. */
internal val LIVE_REQUIRED_ROUTES = setOf(
    Routes.CLIENTS, Routes.TRAFFIC, Routes.HOTSPOT, Routes.VOUCHERS, Routes.PROFILES, Routes.QUEUES,
    Routes.FIREWALL, Routes.LAN_DEVICES, Routes.DNS, Routes.LOGS, Routes.WIRELESS, Routes.USER_MANAGER,
    Routes.PPPOE, Routes.BRIDGE, Routes.ADD_USER, Routes.BYPASS, Routes.COOKIES, Routes.PORTS,
    Routes.PORTAL, Routes.CAPSMAN, Routes.DHCP_LEASES, Routes.IP_BINDINGS, Routes.ZONE, Routes.CONFIG,
    Routes.PLAN_CREATE, Routes.NET_BOOST, Routes.MONITOR, Routes.WIFI_CONFIG, Routes.SECURITY,
    Routes.SSH, Routes.ROAMING, Routes.SCHEDULER, Routes.USAGE, Routes.NAMED_ACCOUNTS,
    Routes.ROUTER_FILES, Routes.TICKET_CREATE,
)

/** Routes that work through the cloud account; covered by AccountGate when nobody is signed in. */
internal val ACCOUNT_REQUIRED_ROUTES = setOf(
    Routes.SUBSCRIPTION, CHECKOUT_ROUTE, Routes.TICKET_TOPUP, Routes.BACKUP, Routes.SHARING,
    Routes.FLEET, Routes.REMOTE,
)

/** Routes open without a paid plan; every other route is covered by PaywallGate. */
internal val UNPAID_ALLOWED_ROUTES = setOf(
    Routes.ACTIVATE, Routes.SETUP, Routes.LAUNCHER, Routes.SUBSCRIPTION, CHECKOUT_ROUTE,
    Routes.ACCOUNT, Routes.SETTINGS, Routes.ROUTERS, Routes.NOTIFICATIONS, Routes.TICKET_TOPUP,
)
