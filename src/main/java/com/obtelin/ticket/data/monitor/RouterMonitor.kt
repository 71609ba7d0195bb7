/*
 * Periodically probes every configured router through the repository and turns state changes into
 * alerts and system notifications. start launches a loop that calls checkOnce, sleeps for the
 * configured interval and repeats until stop cancels it. Per-router fail counts, last online state
 * and last internet state live in AppPreferences, so they persist across restarts. The alert list
 * is a StateFlow mirrored to preferences as JSON and restored in init. emitAlert is the one path
 * that records an alert, saves the log and posts a notification.
 */
package com.obtelin.ticket.data.monitor

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.platform.NotifyPriority
import com.obtelin.ticket.platform.showNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class RouterMonitor(
    private val repo: RouterRepository,
    private val prefs: AppPreferences,
) {
    /**
     * Newest alert first, capped at 80 entries by emitAlert.
     */
    private val _alerts = MutableStateFlow<List<RouterAlert>>(emptyList())
    val alerts: StateFlow<List<RouterAlert>> = _alerts

    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running

    /** 当前激活路由器的真实路径：lan / wan / offline */
    private val _activePath = MutableStateFlow("offline")
    val activePath: StateFlow<String> = _activePath

    private var job: Job? = null
    /**
     * Counts every checkOnce call, including ones that fail midway, and drives the
     * every-third-cycle internet probe.
     */
    private var cycle = 0
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private companion object {
        const val OFFLINE_THRESHOLD = 3   // 连续 3 次失败才判离线
    }

    init {
        // 启动时恢复告警记录（用 runCatching 防损坏 JSON 炸构造函数）
        _alerts.value = runCatching {
            // Any decode failure, such as corrupt or empty stored text, leaves the list empty
            // instead of throwing.
            json.decodeFromString(
                ListSerializer(RouterAlert.serializer()),
                prefs.alertLogJson,
            )
        }.getOrDefault(emptyList())
    }

    fun startIfEnabled(scope: CoroutineScope) {
        if (prefs.monitorEnabled) start(scope)
    }

    fun start(scope: CoroutineScope) {
        // A second start while a loop is running is ignored, so only one loop exists at a time.
        if (_running.value) return
        _running.value = true
        job = scope.launch {
            while (isActive) {
                // A thrown error only skips the rest of that cycle; the delay still runs.
                runCatching { checkOnce() }                  // 单次失败不终止循环
                // Intervals below 15 seconds are raised to 15, e.g. a stored 5 waits 15000 ms.
                val sec = prefs.monitorIntervalSec.coerceAtLeast(15).toLong()
                delay(sec * 1000)
            }
        }
    }

    suspend fun checkOnce() {
        val routers = repo.listRouters()
        val activeId = repo.activeRouter?.id
        cycle++
        for (r in routers) {
            // 用 autoSelectPath 探测，顺带把当前激活路由的真实路径（lan/wan/offline）暴露出来
            val (reach, auto) = repo.autoSelectPath(r)
            val isOnline = reach.online
            // A local route wins over a remote one when both are reachable.
            val path = when {
                reach.local -> "lan"
                reach.remote -> "wan"
                else -> "offline"
            }
            // Only the active router updates activePath; the others are probed for alerts only.
            if (r.id == activeId) _activePath.value = path
            // 路径自动切换通知（仅开关开启、确有自动切换动作时）
            if (auto && prefs.monitorEnabled) {
                if (path == "lan") emitAlert(r.id, r.name, AlertKind.PATH_LAN, true)
                if (path == "wan") emitAlert(r.id, r.name, AlertKind.PATH_WAN, true)
            }
            // Stays null unless the probe below ran, which skips the internet-state block
            // entirely.
            var inetUp: Boolean? = null    // 本轮是否做了联网探测（仅激活且在线、降频触发）
            if (prefs.monitorEnabled) {
                val lastState = prefs.monitorLastState(r.id)
                if (isOnline) {
                    prefs.setMonitorFailCount(r.id, 0)
                    // ONLINE fires only on a real recovery; a null lastState (never judged) stays
                    // silent.
                    if (lastState == false) emitAlert(r.id, r.name, AlertKind.ONLINE, true)
                    prefs.setMonitorLastState(r.id, true)
                } else {
                    // 连续失败计数：达 OFFLINE_THRESHOLD 才判离线，避免瞬时波动刷屏
                    val fails = prefs.monitorFailCount(r.id) + 1
                    prefs.setMonitorFailCount(r.id, fails)
                    // Failures 1 and 2 only count; the third emits OFFLINE, and later ones stay
                    // silent because lastState is then false.
                    if (fails >= OFFLINE_THRESHOLD && lastState != false) {
                        emitAlert(r.id, r.name, AlertKind.OFFLINE, false)
                        prefs.setMonitorLastState(r.id, false)
                    }
                }
                // 联网上下线监控：仅激活路由且在线时，每 3 个周期验证一次联网
                if (r.id == activeId && isOnline && cycle % 3 == 0) {
                    inetUp = runCatching { repo.testInternet() }.getOrDefault(false)
                }
            }
            if (inetUp != null) {
                val prevInet = prefs.monitorLastInternet(r.id)
                // The first result only sets the baseline; alerts come on later changes.
                if (prevInet != null && prevInet != inetUp) {      // 基线建立后状态变化才告警
                    emitAlert(
                        r.id, r.name,
                        if (inetUp) AlertKind.INTERNET_UP else AlertKind.INTERNET_DOWN,
                        inetUp,
                    )
                }
                prefs.setMonitorLastInternet(r.id, inetUp)
            }
        }
        // 激活路由器不在列表中 → 复位为离线
        if (routers.none { it.id == activeId }) _activePath.value = "offline"
    }

    private fun emitAlert(routerId: String, routerName: String, kind: AlertKind, online: Boolean) {
        val (title, text, important) = NotifyCopy.from(prefs.language).forKind(kind, routerName)
        val a = RouterAlert(routerId, routerName, online, Clock.System.now().toEpochMilliseconds(), kind, text)
        val list = (listOf(a) + _alerts.value).take(80)
        _alerts.value = list
        // A failed save keeps the in-memory list and still shows the notification.
        runCatching { prefs.alertLogJson = json.encodeToString(ListSerializer(RouterAlert.serializer()), list) }
        showNotification(notifyId(routerId, kind), title, text, if (important) NotifyPriority.ALERT else NotifyPriority.STATUS)
    }

    /**
     * Per-router state in preferences is kept, so a restart resumes the same counts.
     */
    fun stop() { job?.cancel(); job = null; _running.value = false }

    fun clearAlerts() {
        _alerts.value = emptyList()
        prefs.alertLogJson = "[]"
    }

    fun emitTest() {
        val copy = NotifyCopy.from(prefs.language)
        showNotification(1, copy.testTitle, copy.testBody, NotifyPriority.STATUS)
    }

    // 通知 id 取非负整数
    private fun notifyId(routerId: String, kind: AlertKind): Int =
        (routerId.hashCode() xor kind.name.hashCode()) and 0x7fffffff
}
