/*
 * Loads covers and avatars into ImageViews. The generated placeholder goes in at once; the image
 * is fetched through Api's shared client on a worker thread, decoded, kept in memory by URL and
 * set on the main thread, unless the view has been asked for another URL meanwhile (list rows are
 * recycled). A failed fetch or an undecodable body leaves the placeholder.
 */
package com.gm.novelreader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import okhttp3.Request
import java.util.concurrent.ConcurrentHashMap

/** 封面/头像加载：先放占位图，子线程下载解码，内存按 URL 缓存 */
object ImgLoader {
    private val mem = ConcurrentHashMap<String, Bitmap>()
    private val main = Handler(Looper.getMainLooper())

    /** 封面：占位图用书名首字 */
    fun load(iv: ImageView, url: String, title: String) =
        show(iv, url, { it }) { Ui.coverPlaceholder(iv, title) }

    /** 头像：圆形裁切，占位图用昵称首字 */
    fun loadCircle(iv: ImageView, url: String, name: String) =
        show(iv, url, { Ui.circleBitmap(it) }) { Ui.avatarPlaceholder(iv, name) }

    /** 清空内存缓存（切换账号后调用） */
    fun clearMem() = mem.clear()

    private fun show(iv: ImageView, url: String, shape: (Bitmap) -> Bitmap, placeholder: () -> Unit) {
        // The tag names the URL this view waits for; a later call for the same view replaces it.
        iv.tag = url
        mem[url]?.let { iv.setImageBitmap(shape(it)); return }
        placeholder()
        Thread {
            val bmp = try {
                Api.client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                    val bytes = if (r.isSuccessful) r.body?.bytes() else null
                    bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                }
            } catch (_: Exception) { null } ?: return@Thread
            mem[url] = bmp
            main.post { if (iv.tag == url) iv.setImageBitmap(shape(bmp)) }
        }.start()
    }
}
