package com.obtelin.ticket.ui.screens

import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.apksig.ApkSigner
import com.obtelin.ticket.testing.AppHarness
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import stubs.CloudStub

/**
 * The app's own update, installed: the cloud stand-in serves a package of this app, version 2,
 * built here with aapt and signed (APK Signature Scheme v2) with a key made for the test, and the
 * installed app holds the same signing certificate (set by the test, as a device would hold it).
 * The gate downloads the package, the installer's own checks read the archive's signer and
 * version, and the system installer is asked to open the file through the app's FileProvider.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [AppUpdateInstallTest.SigningInfoAsOnDevice::class, AppUpdateInstallTest.FileDataSource::class])
class AppUpdateInstallTest {
    @get:Rule
    val harness = AppHarness(cloud = CloudStub(latestVersionCode = 2, latestVersionName = "1.1.0", apk = update.apk))

    @Test
    fun signedNewerPackageDownloadedCheckedAndHandedToTheInstaller() = with(harness) {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val packages = shadowOf(app.packageManager)
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo(2, listOf(Signature(update.cert.encoded)), listOf(update.cert.publicKey), null)
        packages.setCanRequestPackageInstalls(true)
        addRouter()
        launch()
        waitFor("Nouvelle version disponible")
        click("Mettre à jour maintenant")
        waitFor("Fichier vérifié. Confirmez l'installation dans la fenêtre du système.")
        val install = generateSequence { shadowOf(app as android.app.Application).nextStartedActivity }
            .single { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${app.packageName}.fileprovider", install.data?.authority)
    }

    /** The update package: this app's package name, version 2, signed with a key made here. */
    class Update(val apk: ByteArray, val cert: X509Certificate)

    companion object {
        val update: Update by lazy {
            val dir = kotlin.io.path.createTempDirectory("update").toFile()
            val store = File(dir, "key.p12")
            run(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", store.path,
                "-storetype", "PKCS12", "-storepass", "update", "-alias", "update", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=ObteLin test", "-validity", "2")
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "update".toCharArray()) } }
            val key = keys.getKey("update", "update".toCharArray()) as PrivateKey
            val cert = keys.getCertificate("update") as X509Certificate
            val manifest = File(dir, "AndroidManifest.xml")
            manifest.writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.obtelin.ticket"
                  android:versionCode="2" android:versionName="1.1.0"><uses-sdk android:minSdkVersion="26"/><application/></manifest>"""
            )
            val unsigned = File(dir, "unsigned.apk")
            run("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.path)
            val signed = File(dir, "update.apk")
            ApkSigner.Builder(listOf(ApkSigner.SignerConfig.Builder("update", key, listOf(cert)).build()))
                .setInputApk(unsigned).setOutputApk(signed).setMinSdkVersion(26)
                .setV1SigningEnabled(false).setV2SigningEnabled(true).setV3SigningEnabled(false)
                .build().sign()
            Update(signed.readBytes(), cert).also { dir.deleteRecursively() }
        }

        private fun run(vararg command: String) {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { output }
        }
    }

    /**
     * Robolectric's SigningInfo keeps signers only when a test sets them; this one answers from the
     * signing details it was built with, as Android does (the archive's, read by the platform's
     * APK signature verifier).
     */
    @Implements(SigningInfo::class)
    class SigningInfoAsOnDevice

    /**
     * The platform's verifier digests the APK through a memory map made with Android's own
     * DirectByteBuffer constructor, which the JVM lacks; this reads the same bytes of the file.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    class FileDataSource {
        @field:RealObject
        private lateinit var source: Any

        @Implementation
        fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
            val fd = ReflectionHelpers.getField<FileDescriptor>(source, "mFd")
            val start = ReflectionHelpers.getField<Long>(source, "mFilePosition") + offset
            val bytes = ByteBuffer.allocate(size)
            val channel = FileInputStream(fd).channel
            while (bytes.hasRemaining()) {
                check(channel.read(bytes, start + bytes.position()) >= 0) { "APK shorter than its signing block says" }
            }
            bytes.flip()
            Class.forName("android.util.apk.DataDigester", false, source.javaClass.classLoader)
                .getMethod("consume", ByteBuffer::class.java)
                .apply { isAccessible = true }
                .invoke(digester, bytes)
        }
    }
}
