/*
 * Sets up the process at application start. It hands the Application to the platform runtime
 * holder and wraps the default uncaught-exception handler so crashes are logged. It then starts
 * Koin with the shared module, built from four platform objects that each take the Application
 * context. A failure while starting DI is caught and kept in startupError instead of ending the
 * process, so the rest of the app can check for it.
 */
package com.obtelin.ticket

import android.app.Application
import android.content.Context
import android.util.Log
import com.obtelin.ticket.di.sharedModule
import com.obtelin.ticket.platform.AndroidRuntime
import com.obtelin.ticket.platform.BluetoothPrinter
import com.obtelin.ticket.platform.DatabaseDriverFactory
import com.obtelin.ticket.platform.SecureStorage
import com.obtelin.ticket.platform.ShareHelper
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class ObteLinApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Provide the Application context to the platform factories — must be
        // set before Koin creates them.
        AndroidRuntime.appContext = this

        // Log any crash before the process dies so the cause is visible in logcat.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The wrapper logs first and then calls the handler that was installed before, so the
        // platform's normal crash handling still runs; if there was none, the crash is only
        // logged.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e(TAG, "Uncaught exception on ${thread.name}", throwable)
            previousHandler?.uncaughtException(thread, throwable)
        }

        try {
            // startKoin refuses to run while a global Koin context already exists, so any earlier
            // one is stopped first.
            if (GlobalContext.getOrNull() != null) stopKoin()
            val context: Context = this@ObteLinApp
            startKoin {
                androidContext(context)
                modules(
                    sharedModule(
                        DatabaseDriverFactory(context),
                        SecureStorage(context),
                        ShareHelper(context),
                        BluetoothPrinter(context)
                    )
                )
            }
            Log.i(TAG, "Koin started")
        } catch (t: Throwable) {
            Log.e(TAG, "Koin init failed", t)
            // Falls back to the exception's class name and then a fixed text, so startupError is
            // set even when the throwable carries no message.
            startupError = t.message ?: t::class.simpleName ?: "Koin init failed"
        }
    }

    companion object {
        private const val TAG = "ObteLinApp"

        /** Non-null if DI could not start. */
        var startupError: String? = null
    }
}
