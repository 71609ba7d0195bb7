package com.obtelin.ticket.platform

import android.content.Context
import android.content.SharedPreferences

// Penyimpanan kunci router/token/PIN. Nilai untuk key sensitif dienkripsi lewat KeystoreCipher;
// nilai plaintext lama tetap terbaca dan dienkripsi saat dibaca.
class SecureStorage(context: Context) {
    private val prefs = context.getSharedPreferences("obtelin_secure", Context.MODE_PRIVATE)

    // Key yang dianggap sensitif (selain prefix router_pwd_, selalu ditandai)
    private companion object {
        val SENSITIVE_KEYS = setOf(
            "pref_app_pin",
            "pref_cloud_token",
            "pref_vps_api_token",
            "pref_cloud_session",
            "pref_saved_cloud_accounts",
        )
    }
    private fun sensitive(key: String): Boolean =
        key.startsWith("router_pwd_") || key in SENSITIVE_KEYS

    fun put(key: String, value: String) {
        val stored = if (sensitive(key) && value.isNotEmpty())
            runCatching { KeystoreCipher.encrypt(value) }.getOrDefault(value)
        else value
        prefs.edit().putString(key, stored).apply()
    }

    fun get(key: String): String? {
        val raw = prefs.getString(key, null) ?: return null
        if (KeystoreCipher.isEncrypted(raw)) return runCatching { KeystoreCipher.decrypt(raw) }.getOrNull()
        // Key sensitif tersimpan plaintext → enkripsi lalu persist (migrasi sekali jalan, best-effort).
        if (sensitive(key) && raw.isNotEmpty()) {
            runCatching { prefs.edit().putString(key, KeystoreCipher.encrypt(raw)).apply() }
        }
        return raw
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
