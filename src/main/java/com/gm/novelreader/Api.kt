/*
 * Wraps OkHttp for the app backend. get, post and delete build a request from baseUrl plus a path,
 * add the stored token, and pass it to exec, which runs it on a new thread and posts a Resp back
 * to the main looper. Resp keeps the HTTP code and the parsed JSON and exposes server fields with
 * defaults, so callers read errors and flags without null checks.
 */
package com.gm.novelreader

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * 后端通信封装：
 * - 所有请求在子线程执行
 * - 回调切回主线程（Looper），可在回调中直接操作UI控件
 * - 自动携带 Bearer 令牌；相对地址通过 baseUrl + /path 拼成绝对 URL
 */
object Api {
    /** 共享的 HTTP 客户端：连接超时 10 秒，读取超时 20 秒 */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val main = Handler(Looper.getMainLooper())
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** 基础地址：Prefs.base 去掉末尾的斜杠 */
    fun baseUrl(ctx: Context): String = Prefs.base(ctx).trimEnd('/')

    /** 输入相对路径，返回完整可访问URL（封面/头像等资源用） */
    fun absUrl(ctx: Context, relative: String): String {
        // Absolute URLs pass through unchanged; otherwise exactly one slash joins base and path,
        // so base "B/" with "img/a.jpg" or "/img/a.jpg" both give "B/img/a.jpg".
        if (relative.startsWith("http://") || relative.startsWith("https://")) return relative
        return if (relative.startsWith("/")) baseUrl(ctx) + relative else baseUrl(ctx) + "/" + relative
    }

    /**
     * Every getter reads its key from json on each access and treats a missing key or JSON null as
     * absent. A network failure has http -1 and null json, so ok is false and errMsg falls back to
     * netErr.
     */
    class Resp(val http: Int, val json: JsonObject?, val netErr: String?) {
        val errMsg: String get() = json?.get("err")?.takeIf { !it.isJsonNull }?.asString ?: (netErr ?: "请求失败")
        val errCode: String get() = json?.get("code")?.takeIf { !it.isJsonNull }?.asString ?: ""
        val locked: Boolean get() = json?.get("locked")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
        /** 服务端返回的 access_mode 字段，缺省为空 */
        val accessMode: String get() = json?.get("access_mode")?.takeIf { !it.isJsonNull }?.asString ?: ""
        /** 服务端返回的解锁提示文案，缺省为空 */
        val unlockHint: String get() = json?.get("unlock_hint")?.takeIf { !it.isJsonNull }?.asString ?: ""
        /** 服务端返回 expired 字段，缺省为 false */
        val expired: Boolean get() = json?.get("expired")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
        /** 服务端维护标志，提示文案见 maintainMsg */
        val maintain: Boolean get() = json?.get("maintain")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
        val maintainMsg: String get() = json?.get("msg")?.takeIf { !it.isJsonNull }?.asString ?: "当前APP正在维护中，请明天早上6点后再打开"
        val ok: Boolean get() = http in 200..299
    }

    private fun exec(req: Request, cb: (Resp) -> Unit) {
        Thread {
            try {
                client.newCall(req).execute().use { r ->
                    val s = r.body?.string() ?: ""
                    // An empty or non-JSON body leaves json null but keeps the real status code,
                    // so ok can be true with no fields to read.
                    val j: JsonObject? = try {
                        if (s.isNotBlank()) gson.fromJson(s, JsonObject::class.java) else null
                    } catch (e: Exception) { null }
                    val rep = Resp(r.code, j, null)
                    // Callbacks always run on the main thread, so they may update views directly.
                    main.post { cb(rep) }
                }
            } catch (e: Exception) {
                // Any I/O error or timeout, including the 10 s connect and 20 s read limits,
                // becomes a Resp with code -1.
                val rep = Resp(-1, null, "网络连接失败，请检查网络或稍后重试")
                main.post { cb(rep) }
            }
        }.start()
    }

    private fun authHeader(ctx: Context, b: Request.Builder) {
        // Without a stored token, the request is sent with no Authorization header.
        Prefs.token(ctx)?.let { b.header("Authorization", "Bearer $it") }
    }

    fun get(ctx: Context, path: String, cb: (Resp) -> Unit) {
        val b = Request.Builder().url(baseUrl(ctx) + path)
        authHeader(ctx, b)
        exec(b.build(), cb)
    }

    fun post(ctx: Context, path: String, body: JsonObject?, cb: (Resp) -> Unit) {
        // A null body is sent as an empty JSON object.
        val txt = body?.toString() ?: "{}"
        val b = Request.Builder().url(baseUrl(ctx) + path).post(txt.toRequestBody(JSON))
        authHeader(ctx, b)
        exec(b.build(), cb)
    }

    fun delete(ctx: Context, path: String, cb: (Resp) -> Unit) {
        val b = Request.Builder().url(baseUrl(ctx) + path).delete()
        authHeader(ctx, b)
        exec(b.build(), cb)
    }
}
