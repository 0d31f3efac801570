package com.bralezo

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Offline check of paid license keys, done purely with `java.security`.
 *
 * Key format: one line, two base64 parts separated by a dot:
 * ```
 * base64url(payload) . base64url(signature)
 * ```
 * payload is `"v1|<orderRef>|<updatesUntilYyyyyMmDd>"`. The signature is
 * SHA256withRSA over the payload bytes, that is, over the **decoded** part,
 * not over the base64 characters.
 *
 * The covered date is compared against the release date of the checked
 * build, not against the clock: a key whose coverage ran out keeps working
 * with builds released up to that date and gives [Result.NeedsRenewal] for
 * later ones.
 */
object License {

    private const val PAYLOAD_VERSION = "v1"

    /**
     * Result of checking the key against a build.
     *
     * - [Valid] — the signature is correct, `buildDate ≤ updatesUntil`.
     * - [NeedsRenewal] — the signature is correct, but `buildDate > updatesUntil`:
     * the key's coverage ended before the release of this build.
     * - [BadSignature] — a well-formed key whose signature does not verify
     * against the public key.
     * - [Malformed] — empty or broken key format or payload.
     */
    sealed interface Result {
        data class Valid(val info: Info) : Result
        data class NeedsRenewal(val info: Info, val buildDate: Int) : Result
        data object BadSignature : Result
        data object Malformed : Result
    }

    data class Info(
        /** purchase identifier */
        val orderRef: String,
        /** Date `yyyyMMdd` of the last build covered by the key. */
        val updatesUntil: Int,
    )

    /**
     * Checks [key] based on the public key [publicKey] (both in base64;
     * whitespace and line breaks are ignored).
     * [buildDate] is the release date `yyyyMMdd` of the checked build.
     * Pure function: it does not go anywhere and does not read the clock.
     */
    fun check(key: String, buildDate: Int, publicKey: String): Result {
        val compact = key.filterNot { it.isWhitespace() }
        val dot = compact.indexOf('.')
        /**
         * Rejects a missing dot (-1), an empty payload part (dot at 0) and an empty signature part
         * (trailing dot). Only the first dot splits, so any later dot lands in the signature part
         * and fails base64 decoding.
         */
        if (dot <= 0 || dot == compact.length - 1) return Result.Malformed
        val payload: ByteArray
        val signature: ByteArray
        try {
            payload = decode(compact.substring(0, dot))
            signature = decode(compact.substring(dot + 1))
        } catch (e: Exception) {
            return Result.Malformed
        }
        /**
         * The payload is parsed before the signature is checked, so a signed but unparseable
         * payload reports Malformed, not BadSignature.
         */
        val info = parse(payload.toString(Charsets.UTF_8)) ?: return Result.Malformed
        /**
         * Any exception here, including an unreadable public key, is reported as BadSignature
         * rather than Malformed.
         */
        val genuine = try {
            val key = KeyFactory.getInstance("RSA").generatePublic(
                X509EncodedKeySpec(decode(publicKey.filterNot { it.isWhitespace() })),
            )
            Signature.getInstance("SHA256withRSA").run {
                initVerify(key)
                update(payload)
                verify(signature)
            }
        } catch (e: Exception) {
            false
        }
        if (!genuine) return Result.BadSignature
        /**
         * The boundary counts as covered: updatesUntil 20260811 with buildDate 20260811 is Valid;
         * 20260812 is NeedsRenewal.
         */
        return if (buildDate <= info.updatesUntil) Result.Valid(info)
        else Result.NeedsRenewal(info, buildDate)
    }

    private fun parse(payload: String): Info? {
        val parts = payload.split('|')
        // A '|' inside orderRef changes the part count, so such payloads are rejected.
        if (parts.size != 3 || parts[0] != PAYLOAD_VERSION) return null
        val orderRef = parts[1].trim()
        if (orderRef.isEmpty()) return null
        val date = parts[2].trim().toIntOrNull() ?: return null
        // A sensible range of the date `yyyyMMdd`; the date garbage
        // is rejected before it is compared with the dates of the builds.
        if (date !in 20000101..99991231) return null
        return Info(orderRef, date)
    }

    // Accepts both URL-safe and plain base64.
    private fun decode(s: String): ByteArray =
        try {
            // The URL-safe decoder throws on '+' or '/', which triggers the plain decoder; if that
            // also fails, the exception reaches the caller.
            Base64.getUrlDecoder().decode(s)
        } catch (e: IllegalArgumentException) {
            Base64.getDecoder().decode(s)
        }
}
