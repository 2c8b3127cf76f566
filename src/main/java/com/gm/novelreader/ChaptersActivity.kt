/*
 * Shows the chapters of one part. onCreate reads the work and part ids, titles and access mode
 * from the launching intent, binds the list, then refresh loads the chapters from the server into
 * chaps, which both the adapter and the click handler read. Tapping a locked chapter opens the
 * unlock guide for the whole part; any other tap opens ReaderActivity with the ids, titles,
 * chapter number and access mode.
 */
package com.gm.novelreader

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

// 目录页（第二层：分部 → 章节）
class ChaptersActivity : BaseActivity() {
    /**
     * Ids default to 0 and strings to empty when the intent lacks the extra.
     */
    private var wid = 0L; private var pid = 0L; private var wtitle = ""; private var pname = ""; private var partLocked = false
    private var accessMode = "card"
    private lateinit var lv: ListView
    private var chaps = emptyList<Models.Chapter>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_chapters); Ui.bindBack(this)
        wid = intent.getLongExtra("wid", 0); pid = intent.getLongExtra("pid", 0)
        wtitle = intent.getStringExtra("wtitle") ?: ""; pname = intent.getStringExtra("pname") ?: ""
        partLocked = intent.getBooleanExtra("locked", false)
        // Falls back to "card" when absent, and is passed on to both the unlock guide and the
        // reader.
        accessMode = intent.getStringExtra("access_mode") ?: "card"
        // Shows the part name, or the work title when the part name is blank.
        findViewById<TextView>(R.id.tv_title).text = if (pname.isBlank()) wtitle else pname
        lv = findViewById(R.id.lv_chaps)
        lv.adapter = adapter
        // pos indexes chaps directly, so a tap reads the same list the adapter last drew.
        lv.setOnItemClickListener { _, _, pos, _ ->
            val ch = chaps[pos]
            if (ch.locked) {
                // 章节锁定：跳解锁引导
                Ui.showUnlockGuide(this@ChaptersActivity, accessMode, "", "part", pid, pname)
            } else startActivity(Intent(this, ReaderActivity::class.java)
                .putExtra("wid", wid).putExtra("pid", pid).putExtra("cid", ch.cid)
                .putExtra("wtitle", wtitle).putExtra("pname", pname).putExtra("title", ch.title)
                .putExtra("chap_no", ch.chap_no)
                .putExtra("access_mode", accessMode))
        }
        refresh()
    }

    private val adapter = object : BaseAdapter() {
        // Item ids are positions, not chapter ids.
        override fun getCount() = chaps.size; override fun getItem(p: Int) = chaps[p]; override fun getItemId(p: Int) = p.toLong()
        override fun getView(p: Int, c: View?, g: ViewGroup): View {
            // Reuses the recycled row when one is given and inflates only when it is null.
            val v = c ?: layoutInflater.inflate(R.layout.item_chapter, g, false)
            val ch = chaps[p]
            // When Ui.cnNum returns an empty string, the label stays empty instead of showing a
            // bare 第章.
            val noStr = Ui.cnNum(ch.chap_no); v.findViewById<TextView>(R.id.tv_no).text = if (noStr.isNotEmpty()) "第${noStr}章" else ""
            v.findViewById<TextView>(R.id.tv_title).text = ch.title
            val iv = v.findViewById<ImageView>(R.id.iv_lock)
            // GONE rather than INVISIBLE, so unlocked rows leave no gap where the icon would be.
            iv.visibility = if (ch.locked) View.VISIBLE else View.GONE
            return v
        }
    }

    private fun refresh() {
        val d = Ui.loading(this, "加载目录…")
        Api.get(this, "/api/parts/$pid/chaps") { r ->
            d.dismiss()
            // On failure chaps keeps its previous contents.
            if (!r.ok) { Ui.handleErr(this, r); return@get }
            // Notifying through runOnUiThread keeps the list update on the UI thread, whichever
            // thread runs the callback.
            chaps = Models.parseChapters(r.json?.getAsJsonArray("list")); runOnUiThread { adapter.notifyDataSetChanged() }
        }
    }
}
