/*
 * Stores the session token, server base address, display settings, user profile fields and
 * per-chapter reading progress in one private SharedPreferences file, with a save/read pair for
 * each value. Every write goes through apply(), so the in-memory value is updated at once and the
 * disk write is queued. clearLogin removes only the session and profile keys, while clearAll wipes
 * every key, including progress and the server address.
 */
package com.gm.novelreader

import android.content.Context

/**
 * 本地偏好：会话 token、服务器地址、夜间模式、字号、用户信息、阅读进度。
 */
object Prefs {
    private const val FILE = "gm_store"
    private const val K_TOKEN = "gm_tk"
    private const val K_BASE = "gm_base"
    private const val K_NIGHT = "gm_night"
    private const val K_FONT = "gm_font"
    private const val K_NAME = "gm_name"
    private const val K_AVATAR = "gm_av"
    private const val K_OFFICIAL = "gm_of"
    private const val K_TESTER = "gm_tester"
    private const val K_VERN = "gm_vern"

    /**
     * Every accessor opens the same file name through the application context, so all callers
     * share one store.
     */
    private fun sp(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun saveToken(ctx: Context, token: String?) {
        sp(ctx).edit().putString(K_TOKEN, token).apply()
    }

    fun token(ctx: Context): String? = sp(ctx).getString(K_TOKEN, null)

    /**
     * A stored blank string counts the same as no token, so saving either "" or null makes this
     * false.
     */
    fun hasToken(ctx: Context): Boolean = !token(ctx).isNullOrBlank()

    fun saveBase(ctx: Context, base: String) {
        sp(ctx).edit().putString(K_BASE, base).apply()
    }

    /**
     * A missing or blank stored base falls back to the built-in default, so saving a blank base
     * resets the address.
     */
    fun base(ctx: Context): String =
        sp(ctx).getString(K_BASE, null).takeUnless { it.isNullOrBlank() }
            ?: "https://novel-api.example"

    fun saveNight(ctx: Context, night: Boolean) {
        sp(ctx).edit().putBoolean(K_NIGHT, night).apply()
    }

    fun night(ctx: Context): Boolean = sp(ctx).getBoolean(K_NIGHT, false)

    fun saveFont(ctx: Context, fontSp: Int) {
        sp(ctx).edit().putInt(K_FONT, fontSp).apply()
    }

    /**
     * Default 17 matches ReaderActivity's initial fontSp; the reader clamps to 12..28 before
     * saving, but this getter returns whatever was stored.
     */
    fun font(ctx: Context): Int = sp(ctx).getInt(K_FONT, 17)

    fun saveName(ctx: Context, name: String?) = sp(ctx).edit().putString(K_NAME, name).apply()
    fun name(ctx: Context): String? = sp(ctx).getString(K_NAME, null)

    fun saveAvatar(ctx: Context, url: String?) = sp(ctx).edit().putString(K_AVATAR, url).apply()
    /**
     * Unlike name(), this never returns null: a missing avatar comes back as an empty string.
     */
    fun avatar(ctx: Context): String = sp(ctx).getString(K_AVATAR, "") ?: ""

    fun saveOfficial(ctx: Context, v: Int) = sp(ctx).edit().putInt(K_OFFICIAL, v).apply()
    fun official(ctx: Context): Int = sp(ctx).getInt(K_OFFICIAL, 0)

    fun saveTester(ctx: Context, v: Int) = sp(ctx).edit().putInt(K_TESTER, v).apply()

    fun tester(ctx: Context): Int = sp(ctx).getInt(K_TESTER, 0)

    fun saveVerNotified(ctx: Context, ver: String?) =
        sp(ctx).edit().putString(K_VERN, ver).apply()
    fun verNotified(ctx: Context): String? = sp(ctx).getString(K_VERN, null)

    /** 认证状态缓存 */
    private const val K_VERIFY = "gm_verify"
    fun saveVerify(ctx: Context, state: String?) = sp(ctx).edit().putString(K_VERIFY, state).apply()
    fun verify(ctx: Context): String? = sp(ctx).getString(K_VERIFY, null)

    fun saveProgress(ctx: Context, cid: Long, percent: Int) {
        // One key per chapter id, for example cid 42 is stored under "gm_prog_42"; a percent of
        // 130 is saved as 100 and -5 as 0. clearLogin leaves these keys in place.
        sp(ctx).edit().putInt("gm_prog_$cid", percent.coerceIn(0, 100)).apply()
    }

    fun progress(ctx: Context, cid: Long): Int =
        sp(ctx).getInt("gm_prog_$cid", 0)

    /** 完全清除（含 tk、用户信息、阅读进度） */
    fun clearAll(ctx: Context) {
        // Also removes the server base, night mode and font, so their getters return their
        // defaults afterwards.
        sp(ctx).edit().clear().apply()
    }

    /** 只清掉和登录态相关的（tk、name、avatar、official、认证状态），保留阅读进度与服务器地址等设置 */
    fun clearLogin(ctx: Context) {
        // K_TESTER and K_VERN are not in this list, so they survive this call along with progress
        // and settings.
        sp(ctx).edit()
            .remove(K_TOKEN)
            .remove(K_NAME)
            .remove(K_AVATAR)
            .remove(K_OFFICIAL)
            .remove(K_VERIFY)
            .apply()
    }
}
