/*
 * Holds a router's parsed update status and works out from its text fields whether a RouterOS or
 * firmware upgrade is pending, how far a download has got, and which channels to offer. Each
 * derived value is recomputed on every read, and all version ordering goes through
 * compareVersions.
 */
package com.obtelin.ticket.data.update

data class RouterOsUpdateState(
    val installedVersion: String,
    val latestVersion: String,
    val channel: String,
    val status: String,
    val board: String,
    val architecture: String,
    val currentFirmware: String,
    val upgradeFirmware: String,
    val packages: List<RouterPackage>
) {
    /**
     * Takes the leading number of the installed version, so "7.14.3" gives 7; a blank or
     * non-numeric start gives 0.
     */
    val major: Int get() = installedVersion.substringBefore('.').toIntOrNull() ?: 0
    val updateAvailable: Boolean get() = latestVersion.isNotBlank() && installedVersion.isNotBlank() && compareVersions(latestVersion, installedVersion) > 0
    val downloaded: Boolean get() = status.contains("downloaded", ignoreCase = true) && status.contains("reboot", ignoreCase = true)
    val firmwareUpgradable: Boolean get() = currentFirmware.isNotBlank() && upgradeFirmware.isNotBlank() && compareVersions(upgradeFirmware, currentFirmware) > 0
    val downloadPercent: Int? get() {
        // Uses the first run of one to three digits followed by %, so "downloading 45%" gives 45;
        // with no match the result is null.
        val match = Regex("(\\d{1,3})%").find(status) ?: return null
        return match.groupValues[1].toIntOrNull()
    }
    val channels: List<String> get() = if (major == 6) listOf("long-term", "stable", "testing", "development", "upgrade") else listOf("long-term", "stable", "testing", "development")

    companion object {
        // Compares every run of digits before the first space, missing parts counting as 0; a
        // letter suffix such as rc or beta ranks below the same version without one.
        fun compareVersions(a: String, b: String): Int {
            fun parts(value: String): List<Int> = Regex("""\d+""").findAll(value.substringBefore(' ').takeWhile { !it.isLetter() }).map { it.value.toInt() }.toList()
            fun pre(value: String): List<Int>? = value.substringBefore(' ').dropWhile { !it.isLetter() }.takeIf { it.isNotEmpty() }?.let { s -> Regex("""\d+""").findAll(s).map { it.value.toInt() }.toList() }
            val partsA = parts(a)
            val partsB = parts(b)
            for (i in 0 until maxOf(partsA.size, partsB.size)) {
                // Returns the raw difference rather than -1, 0 or 1, so callers test only its
                // sign.
                val diff = (partsA.getOrElse(i) { 0 }) - (partsB.getOrElse(i) { 0 })
                if (diff != 0) return diff
            }
            val preA = pre(a)
            val preB = pre(b)
            if (preA == null || preB == null) return (if (preA == null) 1 else 0) - (if (preB == null) 1 else 0)
            for (i in 0 until maxOf(preA.size, preB.size)) {
                val diff = (preA.getOrElse(i) { 0 }) - (preB.getOrElse(i) { 0 })
                if (diff != 0) return diff
            }
            return 0
        }
    }
}
