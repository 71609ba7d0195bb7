/*
 * Schedules and cancels one named periodic MonitorWorker job through WorkManager; both calls do
 * nothing without an app context.
 */
package com.obtelin.ticket.platform

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

private const val WORK_NAME = "obtelin_router_monitor"

fun scheduleBackgroundMonitoring(intervalMinutes: Int) {
    val ctx = AndroidRuntime.appContext ?: return
    val request = PeriodicWorkRequestBuilder<MonitorWorker>(
        intervalMinutes.coerceAtLeast(15).toLong(), TimeUnit.MINUTES
    ).build()
    WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
        WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request
    )
}

fun cancelBackgroundMonitoring() {
    AndroidRuntime.appContext?.let {
        WorkManager.getInstance(it).cancelUniqueWork(WORK_NAME)
    }
}
