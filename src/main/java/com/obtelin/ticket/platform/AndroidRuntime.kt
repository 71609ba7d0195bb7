/*
 * Shared Context and Activity slots; platform helpers read them and give up while they are null.
 */
package com.obtelin.ticket.platform

import android.app.Activity
import android.content.Context

/** Donne aux couches métier un accès contrôlé au contexte applicatif Android. */
object AndroidRuntime {
    @Volatile var appContext: Context? = null
    @Volatile var currentActivity: Activity? = null
}
