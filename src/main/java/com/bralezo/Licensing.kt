package com.bralezo

import android.content.Context

/**
 * Paywall for export. Export is allowed with a key that verifies as
 * [License.Result.Valid] or [License.Result.NeedsRenewal]; otherwise
 * [exportFloor] keeps a monotonic high-water mark via [Trial].
 *
 * The key is stored in SharedPreferences under [KEY].
 */
class Licensing(private val context: Context) {

    /**
     * Renaming this file or the KEY/HWM names orphans the stored key and trial mark.
     */
    private val prefs = context.getSharedPreferences("intake_license", Context.MODE_PRIVATE)

    /** The paywall is enforced when a public key is present. */
    fun isEnforced(): Boolean = !PUBLIC_KEY.isBlank()

    /** The saved key, or `null`. */
    fun storedKey(): String? =
        prefs.getString(KEY, null)?.takeIf { it.isNotBlank() }

    /** Result of checking the stored key; no key gives [License.Result.Malformed]. */
    fun status(): License.Result {
        // A missing or blank stored key reports Malformed, the same as a broken one.
        val key = storedKey() ?: return License.Result.Malformed
        return License.check(key, VERSION_DATE_YYYYMMDD, PUBLIC_KEY)
    }

    /**
     * Export is allowed when the paywall is not enforced, or the stored key is
     * [License.Result.Valid] / [License.Result.NeedsRenewal].
     */
    fun canExport(): Boolean =
        if (!isEnforced()) true else when (status()) {
            is License.Result.Valid, is License.Result.NeedsRenewal -> true
            else -> false
        }

    /**
     * Floor timestamp for export without a license, or `null` when export is
     * allowed. The stored high-water mark is advanced through
     * [Trial.monotonicFloor] and persisted when it changes.
     */
    fun exportFloor(nowMillis: Long = System.currentTimeMillis()): Long? {
        // With export allowed the stored high-water mark is neither read nor advanced.
        if (canExport()) return null
        val hwm = prefs.getLong(HWM, 0L)
        val floor = Trial.monotonicFloor(hwm, nowMillis)
        // Writes only on change, so repeated calls with an unchanged floor cause no write.
        if (floor != hwm) prefs.edit().putLong(HWM, floor).apply()
        return floor
    }

    /** Resets the stored floor to [Trial.floorOf] of [nowMillis]. */
    fun resetTrialFloor(nowMillis: Long = System.currentTimeMillis()) {
        // Overwrites without consulting the stored mark, unlike exportFloor, which always goes
        // through Trial.monotonicFloor.
        prefs.edit().putLong(HWM, Trial.floorOf(nowMillis)).apply()
    }

    /**
     * Checks [rawKey] and, on [License.Result.Valid] or [License.Result.NeedsRenewal],
     * saves it with whitespace and line breaks removed. On
     * [License.Result.BadSignature] and [License.Result.Malformed] nothing is stored.
     * Returns the result of the check.
     */
    fun apply(rawKey: String): License.Result {
        // check strips whitespace itself, so the compacted key saved below checks the same as
        // rawKey.
        val result = License.check(rawKey, VERSION_DATE_YYYYMMDD, PUBLIC_KEY)
        // NeedsRenewal is saved too, because it still allows export.
        if (result is License.Result.Valid || result is License.Result.NeedsRenewal) {
            prefs.edit()
                .putString(KEY, rawKey.filterNot { it.isWhitespace() })
                .apply()
        }
        return result
    }

    /** Removes the stored key. */
    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    /** License status text for display. */
    fun summary(): String {
        if (!isEnforced()) return context.getString(R.string.license_dev_build)
        return when (val r = status()) {
            is License.Result.Valid ->
                context.getString(R.string.license_valid, formatDate(r.info.updatesUntil))
            is License.Result.NeedsRenewal ->
                context.getString(R.string.license_needs_renewal)
            is License.Result.BadSignature -> context.getString(R.string.license_malformed)
            is License.Result.Malformed -> context.getString(R.string.license_none)
        }
    }

    /**
     * For example, 20260811 gives "2026-08-11"; the year is not zero-padded.
     */
    private fun formatDate(yyyymmdd: Int): String {
        val y = yyyymmdd / 10000
        val m = (yyyymmdd / 100) % 100
        val d = yyyymmdd % 100
        return "$y-%02d-%02d".format(m, d)
    }

    private companion object {
        private const val KEY = "license_key"
        private const val HWM = "trial_hwm"

        /** Release date `yyyyMMdd` of this build. */
        private const val VERSION_DATE_YYYYMMDD = 20260811

        /** X.509 SubjectPublicKeyInfo, base64, used to verify license keys. */
        private const val PUBLIC_KEY: String =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3fwOxNMlcOuLmh6cyNNgvSftZq5Z2pKYk50MujAJr9ron86s1y+l8NPd4HrCLyWvVw5PUW4iC/m9wJZrwSxyrSyv48XPgb4xeZRDHK95Qq9tjQu0ZDy3VncY+ql9FsiaA5S6Sfcsz9zohwZL5voH1uu1Y4Xt0/yCen5jUKLyvFVFnzh9VEs0FqBADGFcVC1vzAtjY8hjDdwvFmaapRYAHSQdivA3XLmXLCRVphCJ5Vf+ilXHrjf6anRE40GiLTUQmsyOIpHifUJNlTAH7saIvAifOn6o2F8Khv8W7131noFg7ipHVSqMZsgdQBTmtPCbfnTFNqerxLrTjzqLtp1DZQIDAQAB"
    }
}
