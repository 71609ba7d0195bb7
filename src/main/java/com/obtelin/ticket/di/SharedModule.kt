/*
 * The app's Koin module: the four platform objects that ObteLinApp builds from the Application
 * context, and the data-layer singletons that the screens inject.
 */
package com.obtelin.ticket.di

import com.obtelin.ticket.data.access.DeviceAccessService
import com.obtelin.ticket.data.cloud.JpVpsApiClient
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.expiry.ActivityAssistant
import com.obtelin.ticket.data.expiry.ExpiryGuardService
import com.obtelin.ticket.data.fup.FupService
import com.obtelin.ticket.data.fup.SiteFilterService
import com.obtelin.ticket.data.hotspot.BypassService
import com.obtelin.ticket.data.monitor.RouterMonitor
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.data.repository.VoucherBulkService
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.data.routeros.RouterOsApiClient
import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.data.routeros.SmartMikrotikClient
import com.obtelin.ticket.data.update.AppUpdateService
import com.obtelin.ticket.data.update.RouterOsUpdateService
import com.obtelin.ticket.data.wifi.CapsmanService
import com.obtelin.ticket.data.wifi.WifiService
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudSyncBus
import com.obtelin.ticket.data.cloud.CloudSyncService
import com.obtelin.ticket.data.expiry.ExpiryJournal
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.print.EscPosPrinterService
import com.obtelin.ticket.data.print.PdfTicketExporter
import com.obtelin.ticket.data.print.QrPayloadFactory
import com.obtelin.ticket.data.routeros.RouterScanner
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.platform.AppUpdateInstaller
import com.obtelin.ticket.platform.BluetoothPrinter
import com.obtelin.ticket.platform.DatabaseDriverFactory
import com.obtelin.ticket.platform.SecureStorage
import com.obtelin.ticket.platform.ShareHelper
import org.koin.core.module.Module
import org.koin.dsl.module

fun sharedModule(
    driverFactory: DatabaseDriverFactory,
    secureStorage: SecureStorage,
    shareHelper: ShareHelper,
    bluetoothPrinter: BluetoothPrinter,
): Module = module {
    single { driverFactory }
    single { secureStorage }
    single { shareHelper }
    single { bluetoothPrinter }
    single { ObteLinDatabase(driverFactory.createDriver()) }
    single { AppPreferences(get()) }
    single { CloudSyncBus() }
    single { CloudSession(get()) }
    single { ExpiryJournal(get()) }
    single { EscPosPrinterService(get()) }
    single { PdfTicketExporter(get()) }
    single { QrPayloadFactory() }
    single { RouterScanner() }
    single { AppUpdateInstaller() }
    single { JpVpsApiClient(get()) }
    single { ObteLinApiClient(get()) }
    // One client for the whole app: RouterRepository.ensureConnected points it at the active router.
    single<MikrotikClient> { SmartMikrotikClient(RouterOsApiClient(), RouterOsClient()) }
    single { RouterRepository(get(), get(), get(), get(), get(), get()) }
    single { PlanRepository(get(), get(), get(), get(), get()) }
    single { TicketRepository(get(), get(), get(), get(), get(), get(), get()) }
    single { CloudSyncService(get(), get(), get(), get(), get(), get(), get()) }
    single { ActivityAssistant(get(), get(), get()) }
    single { ExpiryGuardService(get(), get(), get(), get(), get()) }
    single { VoucherBulkService(get(), get(), get(), get(), get()) }
    single { AppUpdateService(get(), get()) }
    single { RouterOsUpdateService(get(), get()) }
    single { RouterMonitor(get(), get()) }
    single { FupService(get()) }
    single { SiteFilterService(get()) }
    single { BypassService(get()) }
    single { CapsmanService(get()) }
    single { WifiService(get()) }
    single { DeviceAccessService(get()) }
}
