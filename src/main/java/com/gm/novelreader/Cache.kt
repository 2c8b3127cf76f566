/*
 * Stores chapter JSON as one UTF-8 file per chapter id in a chaps folder under the app files
 * directory. getOrFetch answers from that file when it parses, and otherwise fetches through Api
 * and writes successful bodies back. Read and write errors are swallowed, so a failed cache only
 * costs another network request.
 */
package com.gm.novelreader

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File

/**
 * 本地章节缓存（文件）：把章节 JSON 存到内部存储，二次打开直接读。
 * 缓存按章节ID分文件，clear 可一键清理。
 */
object Cache {
    private val gson = Gson()

    private fun dir(ctx: Context): File {
        val d = File(ctx.filesDir, "chaps")
        if (!d.exists()) d.mkdirs()
        return d
    }

    fun save(ctx: Context, cid: Long, jsonText: String) {
        try { File(dir(ctx), "$cid.txt").writeText(jsonText, Charsets.UTF_8) } catch (_: Exception) { }
    }

    fun load(ctx: Context, cid: Long): String? {
        return try {
            val f = File(dir(ctx), "$cid.txt")
            if (f.exists()) f.readText(Charsets.UTF_8) else null
        } catch (_: Exception) { null }
    }

    fun clear(ctx: Context) {
        try { dir(ctx).listFiles()?.forEach { it.delete() } } catch (_: Exception) { }
    }

    /** 先读缓存（解析为 Resp），没有再走网络并存回缓存 */
    fun getOrFetch(ctx: Context, path: String, cid: Long, cb: (Api.Resp) -> Unit) {
        val cached = load(ctx, cid)
        if (cached != null) {
            try {
                val j = gson.fromJson(cached, JsonObject::class.java)
                // A cache hit calls back synchronously on the caller's thread, before getOrFetch
                // returns, unlike the network path.
                cb(Api.Resp(200, j, null)); return
            } catch (_: Exception) { /* 缓存损坏走网络 */ }
        }
        Api.get(ctx, path) { r ->
            if (r.ok && r.json != null) save(ctx, cid, r.json.toString())
            cb(r)
        }
    }
}
