/*
 * Builds a device fingerprint by joining ANDROID_ID, brand, model and SDK level with "|" and
 * returning the SHA-256 of that string as lowercase hex.
 */
package com.gm.novelreader

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/**
 * 设备指纹(SHA-256 哈希)
 */
object DeviceId {
    private const val HASH_LEN = 64

    fun hash(ctx: Context): String = sha256(raw(ctx))

    private fun raw(ctx: Context): String {
        // If ANDROID_ID cannot be read, this part is left empty and the other fields still form
        // the string.
        var aid = ""
        try {
            aid = Settings.Secure.getString(
                ctx.contentResolver, Settings.Secure.ANDROID_ID
            ) ?: ""
        } catch (_: Exception) {}
        return aid + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.VERSION.SDK_INT
    }

    private fun sha256(s: String): String {
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            val b = md.digest(s.toByteArray(Charsets.UTF_8))
            val sb = StringBuilder()
            // Each digest byte becomes two hex digits, so 32 bytes give 64 characters.
            for (x in b) sb.append(String.format("%02x", x))
            sb.toString()
        } catch (_: Exception) {
            // If hashing throws, random UUID hex is returned, so the result differs on each call.
            UUID.randomUUID().toString().replace("-", "").take(HASH_LEN)
        }
    }
}
