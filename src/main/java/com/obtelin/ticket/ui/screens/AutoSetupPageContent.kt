/*
 * Renders one page of a router setup wizard, picking cards according to the Page value it is
 * given. Every form value and progress flag lives in a MutableState holder supplied by the caller,
 * so the class keeps no state of its own. Reading `.value` during composition makes the page
 * recompose when a holder changes. User actions run helper routines such as requestMode,
 * retryMode, launchSetup and runSpeedTest, mostly on the supplied CoroutineScope, and those
 * helpers get the same holders to write results back. The audit snapshot decides which sections
 * and warnings appear.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.hotspot.BypassService
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.data.speed.SpeedDoctor
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Gathers the audit snapshot, the repositories and services, the navigation callbacks and every
 * wizard field into one constructor, so each page branch can hand them to helpers. Callers must
 * pass the same holder instances they use elsewhere. In this class `page` is only passed to
 * launchSetup and is never written directly.
 */
internal class AutoSetupPageContent(
    private val audit: RouterAutoSetup.Audit,
    private val scope: CoroutineScope,
    private val repo: RouterRepository,
    private val planRepo: PlanRepository,
    private val prefs: AppPreferences,
    private val bypass: BypassService,
    private val doctor: SpeedDoctor,
    private val onOpenRemote: () -> Unit,
    private val onOpenPortal: () -> Unit,
    private val onDone: () -> Unit,
    private val modeRequested: MutableState<String?>,
    private val modeBusy: MutableState<Boolean>,
    private val modeError: MutableState<String?>,
    private val secondsLeft: MutableState<Int>,
    private val modeRequestedAt: MutableState<Long?>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val auditState: MutableState<RouterAutoSetup.Audit?>,
    private val identity: MutableState<String>,
    private val ssid: MutableState<String>,
    private val wan: MutableState<String?>,
    private val gateway: MutableState<String>,
    private val bridgeName: MutableState<String>,
    private val tz: MutableState<String>,
    private val bridgePorts: MutableState<Set<String>>,
    private val wanMode: MutableState<RouterAutoSetup.WanMode>,
    private val wanAddress: MutableState<String>,
    private val wanGateway: MutableState<String>,
    private val dnsServers: MutableState<String>,
    private val pppoeUser: MutableState<String>,
    private val pppoePass: MutableState<String>,
    private val internetTest: MutableState<Boolean?>,
    private val testingInternet: MutableState<Boolean>,
    private val poolStart: MutableState<String>,
    private val poolEnd: MutableState<String>,
    private val wifiSec: MutableState<RouterAutoSetup.WifiSecurity>,
    private val wifiPass: MutableState<String>,
    private val hotspotOn: MutableState<Boolean>,
    private val dnsName: MutableState<String>,
    private val hotspotName: MutableState<String>,
    private val loginBy: MutableState<String>,
    private val harden: MutableState<Boolean>,
    private val protectDns: MutableState<Boolean>,
    private val backup: MutableState<Boolean>,
    private val finExpiry: MutableState<Boolean>,
    private val finPortal: MutableState<Boolean>,
    private val finRoaming: MutableState<Boolean>,
    private val finBand: MutableState<Boolean>,
    private val finSpeed: MutableState<Boolean>,
    private val steps: MutableState<List<RouterAutoSetup.Step>>,
    private val running: MutableState<Boolean>,
    private val finished: MutableState<Boolean>,
    private val speedMbps: MutableState<Double?>,
    private val latencyMs: MutableState<Double?>,
    private val speedRunning: MutableState<Boolean>,
    private val before: MutableState<Int>,
    private val page: MutableState<Page>,
) {
    // Content extends AnimatedContentScope, so it can only be called inside an AnimatedContent
    // content lambda. The branch is chosen from the parameter p rather than `page.value`, so each
    // animated instance keeps rendering its own page.
    @Composable
    fun AnimatedContentScope.Content(p: Page) {
        // Stacks every card and hint of the chosen page with uniform medium spacing between them.
        Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md)) {
            when (p) {
                Page.DIAG -> {
                    // Si le mode appareil bloque des fonctions, on propose de le basculer.
                    RouterSummaryCard(audit)
                    // `audit` is a constructor val, so whether this card shows depends on the
                    // snapshot this instance was built with. Writes to auditState do not change it
                    // here.
                    if (audit.blockedFeatures.isNotEmpty()) {
                        // onRequest sets busy and clears the old error synchronously, before the
                        // coroutine starts. The card therefore reflects the new request on the
                        // very next frame. requestMode gets modeBusy and modeError so it can
                        // settle them when it finishes.
                        DeviceModeCard(
                            audit = audit,
                            requested = modeRequested.value,
                            busy = modeBusy.value,
                            error = modeError.value,
                            secondsLeft = secondsLeft.value,
                            onRequest = {
                                modeBusy.value = true
                                modeError.value = null
                                scope.launch { AutoSetupModeRequest(repo, audit, modeRequested, modeRequestedAt, modeError, modeBusy)() }
                            },
                            onRetry = {
                                scope.launch {
                                    // retryMode gets the loading and error flags, auditState, the
                                    // fields an audit prefills (identity through bridgePorts) and
                                    // both mode-request markers. Unlike onRequest, this path sets
                                    // no busy flag before launching.
                                    AutoSetupReloadAction(
                                        repo, loading, error, auditState, identity, ssid, wan, gateway,
                                        bridgeName, tz, bridgePorts, modeRequestedAt, modeRequested,
                                    )(this)
                                }
                            },
                        )
                    }
                    // Shown on the diagnosis page whether or not the device-mode card appears.
                    JpSectionHeader(Strings.tr("Diagnostic", "Diagnosis"))
                    JpCard { DiagnosticCardContent(audit) }
                    // When the audit reports `ready`, a success-coloured hint points the user
                    // straight to the review page. The hint is advisory only and does not skip any
                    // page.
                    if (audit.ready) {
                        Note(Strings.tr(
                            "Tout est déjà en place. Vous pouvez passer directement au récapitulatif pour appliquer les finitions (expiration, portail, débit) et lancer un test de vitesse.",
                            "Everything is in place. Jump to the review to apply finishing touches and run a speed test."), ObteLinColors.success)
                    }
                }

                // Étape 1 : confirmer quel port est la liaison opérateur
                Page.WAN -> {
                    // The WAN port selection and the bridge port set are both passed as writable
                    // holders. That way the two can be edited together on this page.
                    JpCard { WanModeCardContent(audit, wan, bridgePorts) }
                    // Mode d'accès Internet
                    JpCard {
                        // Each access mode's inputs are passed as separate holders: static
                        // address, gateway, DNS and the PPPoE credentials. The unused ones keep
                        // their values when the mode changes.
                        WanSettingsSection(
                            audit = audit,
                            wanMode = wanMode,
                            wanAddress = wanAddress,
                            wanGateway = wanGateway,
                            dnsServers = dnsServers,
                            pppoeUser = pppoeUser,
                            pppoePass = pppoePass,
                        )
                    }
                    // Test de l'accès Internet
                    JpCard {
                        // The test card gets the scope to launch its own check. It writes the
                        // result into internetTest, whose nullable Boolean leaves room for a "not
                        // yet tested" state besides pass and fail.
                        with(InternetTestContent(scope, repo, internetTest, testingInternet)) { Content() }
                    }
                }

                // Étape 2 : nom du pont, ports et adressage LAN
                Page.BRIDGE -> {
                    // Falls back to the audited WAN when the user has not chosen a port. For
                    // example, with `wan.value` null, all three bridge cards see `audit.wan`.
                    val w = wan.value ?: audit.wan
                    JpCard { with(BridgePortsContent(audit, w, bridgePorts, bridgeName)) { Content() } }
                    JpCard { BridgePortsCardContent(audit, w, bridgePorts) }
                    JpCard { AutoSetupNetworkFields(audit, bridgeName, gateway, poolStart, poolEnd) }
                }

                // Étape 3 : Wi-Fi sécurisé + zone hotspot
                Page.ZONE -> {
                    // The Wi-Fi form appears when either radio list in the audit has entries. Only
                    // when both are empty does the access-point hint replace it.
                    if (audit.wireless.isEmpty() && audit.wifi7.isEmpty()) {
                        Note(Strings.tr(
                            "Pas de Wi-Fi intégré : branchez vos points d'accès sur les ports du pont.",
                            "No built-in Wi-Fi: plug access points into bridge ports."), ObteLinColors.cyan)
                    } else {
                        JpCard { WifiSecurityContent(audit, ssid, wifiSec, wifiPass) }
                    }
                    // The hotspot card is shown in both cases, because it does not depend on
                    // built-in Wi-Fi.
                    JpCard { AutoSetupHotspotContent(audit, hotspotOn, dnsName, hotspotName, loginBy) }
                }

                // Étape 4 : nom, fuseau, durcissement, finitions
                Page.SYSTEM -> {
                    // The identity and time-zone holders here are the same ones an audit retry can
                    // refill on the diagnosis page.
                    JpCard { AutoSetupIdentityContent(identity, tz) }
                    JpCard { with(AutoSetupSecurityContent(harden, protectDns, backup)) { Content() } }
                    // These five finishing flags are read only by launchSetup. options() and the
                    // review cards never receive them.
                    JpCard { with(AutoSetupFinishContent(finExpiry, finPortal, finRoaming, finBand, finSpeed)) { Content() } }
                }

                // Récapitulatif
                Page.REVIEW -> {
                    // options() is rebuilt on every recomposition of the review page from the
                    // current holder values. The single result is shared by both review cards so
                    // they describe the same settings.
                    val opts = options(
                        identity, tz, ssid, wifiPass, wifiSec, hotspotName, dnsName,
                        gateway, wan, wanMode, wanAddress, wanGateway, pppoeUser, pppoePass, dnsServers,
                        bridgeName, bridgePorts, poolStart, poolEnd,
                        hotspotOn, loginBy, harden, protectDns, backup, audit)
                    JpCard { AutoSetupReviewCard(opts, audit, identity, tz, wanMode, wanAddress, wanGateway, pppoeUser, bridgeName, gateway, poolStart, poolEnd, ssid, wifiSec, hotspotOn, dnsName, loginBy) }
                    // Receives the same `opts` instance as the card above, so both review cards
                    // describe identical settings.
                    JpCard { AutoSetupStepList(audit, opts) }
                    // Repeats the diagnosis-page condition, listing the blocked features in the
                    // French text. The English text gives no list.
                    if (audit.blockedFeatures.isNotEmpty()) {
                        Note(
                            Strings.tr(
                                "Le mode appareil bloque encore : " + audit.blockedFeatures.joinToString() + ". " +
                                    "La configuration réseau sera faite, mais le hotspot/l'expiration seront ignorés jusqu'au déblocage.",
                                "Device mode still blocks some features; they will be skipped."),
                            ObteLinColors.amber,
                        )
                    }
                    // Always shown on the review page, independent of the audit.
                    Note(
                        Strings.tr(
                            "Rien n'est supprimé sans votre choix : seules les étapes manquantes sont appliquées. Vous pouvez relancer l'assistant autant de fois que nécessaire.",
                            "Nothing is removed without your choice; re-run safely anytime."),
                        ObteLinColors.cyan,
                    )
                }

                Page.RUN -> {
                    // RunPanel only reads values. `score` comes from the constructor audit, not
                    // from auditState, so it stays the score of the snapshot this instance was
                    // built with.
                    RunPanel(
                        steps = steps.value,
                        running = running.value,
                        finished = finished.value,
                        speedDown = speedMbps.value,
                        ping = latencyMs.value,
                        speedTesting = speedRunning.value,
                        before = before.value,
                        score = audit.score,
                        onStart = {
                            launchSetup(
                                scope, running, finished, page, before, speedMbps, latencyMs, repo,
                                identity, tz, ssid, wifiPass, wifiSec, hotspotName, dnsName,
                                gateway, wan, wanMode, wanAddress, wanGateway, pppoeUser, pppoePass,
                                dnsServers, bridgeName, bridgePorts, poolStart, poolEnd, hotspotOn,
                                loginBy, harden, protectDns, backup,
                                finExpiry, finPortal, finRoaming, finBand, finSpeed, steps,
                                planRepo, prefs, bypass, doctor,
                                speedRunning, loading, error, auditState, modeRequestedAt, modeRequested,
                                audit,
                            )
                        },
                        onSpeed = {
                            speedRunning.value = true
                            scope.launch { AutoSetupSpeedProbe(repo, speedMbps, latencyMs, speedRunning)(this) }
                        },
                        onOpenRemote = onOpenRemote,
                        onOpenPortal = onOpenPortal,
                        onDone = onDone,
                    )
                }
            }
        }
    }
}
