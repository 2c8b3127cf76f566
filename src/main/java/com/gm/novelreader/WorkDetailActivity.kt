/*
 * Shows one work's details and its list of parts, loaded from the server using the work id passed
 * in the intent. onCreate reads the intent extras and wires the notes button, then calls refresh.
 * refresh fetches the detail, stores it in detail and calls render on the UI thread. render fills
 * the header views from detail and adds one row per part, and tapping a row opens the chapter list
 * for that part.
 */
package com.gm.novelreader

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

// 作品详情：信息 + 部/卷列表（每部显示解锁状态与形式），点部进入章节列表
class WorkDetailActivity : BaseActivity() {
    /**
     * wid falls back to 0 when the "wid" extra is missing, so the request path then becomes
     * /api/works/0.
     */
    private var wid = 0L; private var wtitle = ""
    /**
     * Holds the last parsed detail; render does nothing while it is null.
     */
    var detail: Models.WorkDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_detail)
        Ui.bindBack(this)
        wid = intent.getLongExtra("wid", 0); wtitle = intent.getStringExtra("title") ?: ""
        findViewById<TextView>(R.id.tv_title).setText(wtitle)
        findViewById<View>(R.id.btn_notes).setOnClickListener {
            startActivity(Intent(this, CommentsActivity::class.java)
                .putExtra("wid", wid).putExtra("wtitle", wtitle))
        }
        refresh()
    }

    private fun refresh() {
        val dlg: AlertDialog = Ui.loading(this, "加载详情…")
        // On success the parsed detail is stored and render is posted through runOnUiThread; on
        // failure the response goes to Ui.handleErr and detail keeps its previous value.
        Api.get(this, "/api/works/$wid") { r ->
            dlg.dismiss()
            if (r.ok) { detail = Models.parseWorkDetail(r.json); runOnUiThread { render() } }
            else Ui.handleErr(this, r)
        }
    }

    fun render() {
        val d = detail ?: return
        findViewById<TextView>(R.id.tv_wtitle).setText(d.title)
        findViewById<TextView>(R.id.tv_wauthor).setText(
            "作者：" + d.author.trim().ifEmpty { "云舟" } +
            (if (d.official == 1) "  ·  官方账号" else ""))
        findViewById<TextView>(R.id.tv_wtags).setText(Ui.tagsText(d.tags))
        // take(10) keeps at most the first ten characters of updated_at.
        findViewById<TextView>(R.id.tv_wmeta).setText("${d.word_count} 字 · 更新于 ${d.updated_at.take(10)}")
        findViewById<TextView>(R.id.tv_wintro).setText(d.intro)
        val badge = findViewById<TextView>(R.id.tv_wbadge)
        badge.setText(Ui.badgeText(d.access_badge))
        badge.setBackgroundResource(Ui.badge(d.access_badge).second)
        badge.setTextColor(getColor(Ui.badgeColor(d.access_badge)))
        val iv = findViewById<ImageView>(R.id.iv_cover)
        if (d.cover_url.isNotBlank()) ImgLoader.load(iv, Api.absUrl(this, d.cover_url), d.title)
        else Ui.coverPlaceholder(iv, d.title)

        // Clearing first stops a repeated render from showing every part row twice.
        val box = findViewById<LinearLayout>(R.id.box_parts); box.removeAllViews()
        for (p in d.parts) {
            val item = layoutInflater.inflate(R.layout.item_part, box, false)
            item.findViewById<TextView>(R.id.tv_name).setText(p.part_name)
            item.findViewById<TextView>(R.id.tv_price).setText(priceText(p))
            val b = item.findViewById<TextView>(R.id.tv_badge)
            b.setText(Ui.badgeText(p.access_mode)); b.setBackgroundResource(Ui.badge(p.access_mode).second)
            b.setTextColor(getColor(Ui.badgeColor(p.access_mode)))
            item.findViewById<TextView>(R.id.tv_lock).setText(if (p.locked) "未解锁" else "已解锁")
            item.setOnClickListener {
                // The lock flag and access mode are passed as they stood at render time.
                startActivity(Intent(this, ChaptersActivity::class.java)
                    .putExtra("wid", wid).putExtra("pid", p.pid)
                    .putExtra("wtitle", d.title).putExtra("pname", p.part_name)
                    .putExtra("locked", p.locked).putExtra("access_mode", p.access_mode))
            }
            box.addView(item)
        }
    }
    /**
     * Free, card and afdian get fixed labels; any other mode shows price_hint, or a generic label
     * when price_hint is blank.
     */
    private fun priceText(p: Models.Part): String = when (p.access_mode) {
        "free" -> "免费阅读"
        "card" -> "卡密解锁"
        "afdian" -> "爱发电解锁"
        else -> p.price_hint.ifBlank { "限定解锁" }
    }
}
