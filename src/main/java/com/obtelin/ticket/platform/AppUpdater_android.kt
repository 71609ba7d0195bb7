/*
 * Reports the installed version, network metering and a readable device label from Android. Each
 * lookup returns a neutral value (0, empty string or false) when the context is missing or the
 * system call fails.
 */
package com.obtelin.ticket.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

/** Code de la version installée (versionCode Android). */
fun appVersionCode(): Long {
    val ctx = AndroidRuntime.appContext ?: return 0L
    return try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // From Android P the long version code is read; older releases only expose the deprecated
        // int field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
        else @Suppress("DEPRECATION") pi.versionCode.toLong()
    } catch (e: Throwable) {
        0L
    }
}

/** Nom de la version installée (ex : "1.0.1"). */
fun appVersionName(): String {
    val ctx = AndroidRuntime.appContext ?: return ""
    return try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName.orEmpty()
    } catch (_: Throwable) { "" }
}

/** Indique si le réseau actif est non facturé à l'usage. En cas de doute → false. */
fun isUnmeteredNetwork(): Boolean {
    val ctx = AndroidRuntime.appContext ?: return false
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false
    // Having no active network or no capabilities counts as metered.
    val network = cm.activeNetwork ?: return false
    val caps = cm.getNetworkCapabilities(network) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
}

/** Modèle lisible : fabricant capitalisé + modèle, et version d'Android. */
fun deviceDescription(): Pair<String, String> {
    val maker = (Build.MANUFACTURER ?: "").replaceFirstChar { c -> c.uppercase() }
    val model = Build.MODEL ?: ""
    // An empty maker always matches, so the model stands alone. For example, maker "abc" becomes
    // "Abc"; model "ABC 5" is kept as is, while model "Z9" becomes "Abc Z9".
    val deviceName = if (model.startsWith(maker, ignoreCase = true)) model
        else "$maker $model"
    val osVer = "Android ${Build.VERSION.RELEASE ?: ""}"
    return deviceName.trim() to osVer
}
