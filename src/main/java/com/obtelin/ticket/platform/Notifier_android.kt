/*
 * Posts local notifications on Android through two channels: alerts go to a high-importance
 * channel with vibration and lights, and status updates go to a default-importance channel.
 * showNotification creates both channels the first time it runs, picks a channel from the
 * priority, attaches a tap action that reopens the app, and posts the notification under the
 * caller's id.
 */
package com.obtelin.ticket.platform

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import com.obtelin.ticket.shared.R

private const val CHANNEL_ALERTS = "obtelin_alerts"
private const val CHANNEL_STATUS = "obtelin_status"
/**
 * Set only after both channels are created, and reset with each new process, so the channels are
 * created once per process.
 */
private var channelsReady = false

private fun ensureChannels(nm: NotificationManager) {
    if (channelsReady) return
    nm.createNotificationChannel(
        NotificationChannel(CHANNEL_ALERTS, "Alertes ObteLin", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Routeur hors-ligne, Internet coupe"
            enableVibration(true)
            enableLights(true)
            lightColor = Color.MAGENTA
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
    )
    nm.createNotificationChannel(
        NotificationChannel(CHANNEL_STATUS, "Statut ObteLin", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Chemin local/distant, reconnexion, tests"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
    )
    channelsReady = true
}

/** Affiche une notification locale typée. */
fun showNotification(id: Int, title: String, body: String, priority: NotifyPriority = NotifyPriority.ALERT) {
    // With no app context or notification service, the call returns without showing anything.
    val ctx = AndroidRuntime.appContext ?: return
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
    ensureChannels(nm)
    // Any priority other than ALERT, which today is STATUS, goes to the status channel.
    val channel = if (priority == NotifyPriority.ALERT) CHANNEL_ALERTS else CHANNEL_STATUS
    // Ouvre l'app au tap sur la notification.
    val tapIntent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // Using id as the request code keeps each notification's PendingIntent separate, so
    // FLAG_UPDATE_CURRENT only replaces the intent of the same id. This is null when the package
    // has no launch activity, and the notification then opens nothing on tap.
    val pending = tapIntent?.let {
        PendingIntent.getActivity(
            ctx, id, it,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
    val builder = Notification.Builder(ctx, channel)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(Notification.BigTextStyle().bigText(body))
        .setSmallIcon(R.drawable.ic_stat_obtelin)
        .setAutoCancel(true)
        // Les mises à jour de statut n'alertent qu'une fois par identifiant.
        .setOnlyAlertOnce(priority == NotifyPriority.STATUS)
        .setCategory(if (priority == NotifyPriority.ALERT) Notification.CATEGORY_ERROR
        else Notification.CATEGORY_STATUS)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
    pending?.let { builder.setContentIntent(it) }
    // Only alerts ask for default sound and vibration, while status updates stay quieter.
    if (priority == NotifyPriority.ALERT) {
        builder.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
    }
    // Any failure to post is swallowed, so callers never get an exception from this call.
    runCatching { nm.notify(id, builder.build()) }
}
