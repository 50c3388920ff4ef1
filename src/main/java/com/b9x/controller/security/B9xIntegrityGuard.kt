/*
 * Checks that the running app has the expected package name and signing certificate. The signer
 * value is the SHA-256 of the first signing certificate, written as uppercase hex. When the pinned
 * value is non-blank, it alone decides the result. Otherwise the first signer seen is stored in
 * private preferences, and later runs must match it. Each failure returns a Result with ok false
 * and a reason message instead of throwing.
 */
package com.b9x.controller.security

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest
import java.util.Locale

object B9xIntegrityGuard {
    data class Result(
        val ok: Boolean,
        val reason: String = "",
        val signerSha256: String = "",
        val pinned: Boolean = false,
    )

    fun verify(context: Context): Result {
        if (context.packageName != EXPECTED_PACKAGE) return Result(false, "应用包名完整性校验失败")
        val current = currentSignerSha256(context) ?: return Result(false, "无法读取应用签名")
        val pinned = "BF7D19636CF81106A77BACC6B6F04FF887216ADF26AA05DC860C3D0C870019FC".trim().replace(":", "").uppercase(Locale.US)
        if (pinned.isNotBlank()) {
            // MessageDigest.isEqual compares the bytes of the two hex strings without stopping at
            // the first byte that differs.
            return if (MessageDigest.isEqual(pinned.toByteArray(), current.toByteArray())) Result(true, signerSha256 = current, pinned = true)
            else Result(false, "应用签名与官方签名不一致", current, true)
        }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_TRUSTED_SIGNER, null)?.trim()?.replace(":", "")?.uppercase(Locale.US)
        if (stored.isNullOrBlank()) {
            // On the first run with no stored signer, the current signer is trusted and recorded.
            prefs.edit().putString(KEY_TRUSTED_SIGNER, current).apply()
            return Result(true, signerSha256 = current, pinned = false)
        }
        return if (MessageDigest.isEqual(stored.toByteArray(), current.toByteArray())) Result(true, signerSha256 = current, pinned = false)
        else Result(false, "检测到应用签名发生变化", current, false)
    }

    private fun currentSignerSha256(context: Context): String? = runCatching {
        val pm = context.packageManager
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo ?: return null
            // Falls back to the signing-certificate history when the current APK signer list is
            // empty.
            info.apkContentsSigners.orEmpty().ifEmpty { info.signingCertificateHistory.orEmpty() }
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures.orEmpty()
        }
        val signature = signers.firstOrNull() ?: return null
        // Each digest byte becomes two uppercase hex digits, giving 64 characters; any exception
        // during the lookup ends as null.
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02X".format(it) }
    }.getOrNull()

    private const val PREFS = "b9x_integrity_guard_v1"
    private const val KEY_TRUSTED_SIGNER = "trusted_signer_sha256"
    private const val EXPECTED_PACKAGE = "com.example.controller"
    private const val EXPECTED_SOURCE_PROVENANCE = "BINGHUAN_X_OFFICIAL_SOURCE_V1"
}
