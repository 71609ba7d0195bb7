/*
 * Turns Android connectivity callbacks into a flow of rising revision numbers that only signals
 * that something changed. Two callbacks share one keyed map of last-seen state under one lock: one
 * watches unrestricted Wi-Fi networks, the other watches the system default network. A revision is
 * emitted only when a stored value really changes or a Wi-Fi network is lost. Collectors get 0
 * first, and because the flow is conflated, a slow collector sees only the newest revision.
 */
package com.obtelin.ticket.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate

fun networkChanges(): Flow<Long> = run {
    // Android：ConnectivityManager callback（需 AndroidRuntime.appContext 已注入）。
    callbackFlow {
        // Guards both values and revision, so a compare, write and bump happen as one step.
        val lock = Any()
        // Keys are a kind prefix plus the network text, for example "caps:100", or the fixed key
        // "default".
        val values = linkedMapOf<String, String>()
        var revision = 0L

        fun publishChange(key: String, value: String) {
            synchronized(lock) {
                // An identical repeat callback is dropped here and does not wake collectors.
                if (values[key] == value) return
                values[key] = value
                trySend(++revision)
            }
        }

        val appContext = AndroidRuntime.appContext
        // Without an injected context or service, manager is null, nothing registers, and only the
        // initial 0 is ever sent.
        val manager = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        val all = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                publishChange("available:$network", "yes")
            }

            override fun onLost(network: Network) {
                synchronized(lock) {
                    // Removes every key ending in ":network", such as "caps:100" or "links:100".
                    // The unsuffixed "default" key is left to the other callback.
                    values.keys
                        .filter { it.endsWith(":$network") }
                        .forEach(values::remove)
                    // Sent even when nothing was stored for this network.
                    trySend(++revision)
                }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities,
            ) {
                // The five flags become one string such as "true, false, false, true, false", so a
                // change in any flag publishes.
                publishChange(
                    "caps:$network",
                    listOf(
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
                    ).joinToString(),
                )
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                properties: LinkProperties,
            ) {
                // A change in any of the three parts alters the combined text.
                publishChange(
                    "links:$network",
                    "${properties.linkAddresses}|${properties.routes}|${properties.dnsServers}",
                )
            }

            override fun onBlockedStatusChanged(
                network: Network,
                blocked: Boolean,
            ) {
                publishChange("blocked:$network", blocked.toString())
            }
        }

        // The default network may be cellular or a VPN, outside the Wi-Fi request. Its detail
        // events reuse the first callback's handlers and keys.
        val defaultNetwork = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                publishChange("default", network.toString())
            }

            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities,
            ) = all.onCapabilitiesChanged(network, caps)

            override fun onLinkPropertiesChanged(
                network: Network,
                properties: LinkProperties,
            ) = all.onLinkPropertiesChanged(network, properties)

            override fun onBlockedStatusChanged(
                network: Network,
                blocked: Boolean,
            ) = all.onBlockedStatusChanged(network, blocked)

            override fun onLost(network: Network) {
                synchronized(lock) {
                    // This clears the default only if the lost network is still the recorded one,
                    // so a late loss of an old default keeps a newer one. The lock is reentrant,
                    // so publishChange can take it again.
                    if (values["default"] == network.toString()) {
                        publishChange("default", "none")
                    }
                }
            }
        }

        // Gives the collector a value at once, before any network event.
        trySend(0L)

        val registered =
            runCatching {
                // clearCapabilities drops the builder's default capabilities, so Wi-Fi networks
                // lacking them, such as ones without internet, still match.
                manager?.registerNetworkCallback(
                    NetworkRequest
                        .Builder()
                        .clearCapabilities()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                        .build(),
                    all,
                )
                // A registration that throws yields false, so awaitClose skips unregistering it.
                manager != null
            }.getOrDefault(false)
        val defaultRegistered =
            runCatching {
                manager?.registerDefaultNetworkCallback(defaultNetwork)
                manager != null
            }.getOrDefault(false)

        // Runs when collection ends. It unregisters only the callbacks that registered, and it
        // ignores any errors.
        awaitClose {
            if (registered) {
                runCatching { manager?.unregisterNetworkCallback(all) }
            }
            if (defaultRegistered) {
                runCatching { manager?.unregisterNetworkCallback(defaultNetwork) }
            }
        }
    }.conflate()
}
