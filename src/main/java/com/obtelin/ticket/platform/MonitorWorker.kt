/*
 * Runs one periodic maintenance pass for WorkManager. It looks up services from the global Koin
 * container, then calls the router probe, the expiry check, the fleet scan and the update prefetch
 * in that order. Each step is wrapped so that a failure is swallowed and the next step still runs.
 */
package com.obtelin.ticket.platform

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.obtelin.ticket.data.expiry.ExpiryGuardService
import com.obtelin.ticket.data.monitor.RouterMonitor
import com.obtelin.ticket.data.update.AppUpdateService
import org.koin.core.context.GlobalContext

/**
 * WorkManager 定期任務：執行一次探測、到期預警、車隊掃描與更新預取。
 */
class MonitorWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // If Koin has not been started, the work ends as successful rather than failed.
        val koin = GlobalContext.getOrNull() ?: return Result.success()
        // 取不到監控元件就直接結束
        val monitor = runCatching { koin.get<RouterMonitor>() }.getOrNull() ?: return Result.success()
        // 探測
        runCatching { monitor.checkOnce() }
        // 卡種到期預警
        runCatching { koin.get<ExpiryGuardService>().runCycle() }
        // 全車隊掃描
        runCatching { koin.get<ExpiryGuardService>().fleetCycle(true) }
        // 預先下載更新
        runCatching { koin.get<AppUpdateService>().prefetch(koin.get<AppUpdateInstaller>()) }
        // Success is returned even when every step threw, so WorkManager never retries or backs
        // off this work.
        return Result.success()
    }
}
