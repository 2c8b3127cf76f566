/*
 * The signed-in home screen: the works from /api/works, each row with its cover, title, author,
 * tags and access badge; a tap opens the work. The title row leads to notices, membership and
 * password change, and signs out, which clears only the login state before returning to login.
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

/** 书架：作品列表 + 通知/会员/改密/退出入口 */
class ShelfActivity : BaseActivity() {
    /**
     * Holds the rows that the adapter reads. It is empty until the first reply from /api/works
     * arrives, so the list starts with no rows. refresh replaces it as a whole, and each
     * replacement must be followed by notifyDataSetChanged.
     */
    private var works = emptyList<Models.Work>()

    private val adapter = object : BaseAdapter() {
        override fun getCount() = works.size
        override fun getItem(p: Int) = works[p]
        override fun getItemId(p: Int) = p.toLong()
        // Reuses the recycled row cv when the list hands one back. Because rows are reused, every
        // view in the row is set again on each call.
        override fun getView(p: Int, cv: View?, parent: ViewGroup): View {
            val v = cv ?: layoutInflater.inflate(R.layout.item_work, parent, false)
            val w = works[p]
            val iv = v.findViewById<ImageView>(R.id.iv_cover)
            // Only a non-blank cover_url starts a fetch. ImgLoader tags the view with the absolute
            // URL and shows the placeholder until the bitmap arrives. A blank URL gets the title
            // placeholder directly, with no fetch.
            if (w.cover_url.isNotBlank()) ImgLoader.load(iv, Api.absUrl(this@ShelfActivity, w.cover_url), w.title)
            else Ui.coverPlaceholder(iv, w.title)
            v.findViewById<TextView>(R.id.tv_title).text = w.title
            v.findViewById<TextView>(R.id.tv_author).text = Ui.authorText(w.author, w.official)
            v.findViewById<TextView>(R.id.tv_tags).text = Ui.tagsText(w.tags)
            val b = v.findViewById<TextView>(R.id.tv_badge)
            // The text, the background and the text colour all come from the same access_badge
            // value. The background resource is the second element of the pair that Ui.badge
            // returns.
            b.text = Ui.badgeText(w.access_badge); b.setBackgroundResource(Ui.badge(w.access_badge).second)
            b.setTextColor(getColor(Ui.badgeColor(w.access_badge)))
            return v
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shelf)
        val lv = findViewById<ListView>(R.id.lv_works)
        lv.adapter = adapter
        // p is the tapped row's position, so it indexes works directly. The work's wid and title
        // go to WorkDetailActivity as extras.
        lv.setOnItemClickListener { _, _, p, _ ->
            startActivity(Intent(this, WorkDetailActivity::class.java)
                .putExtra("wid", works[p].wid).putExtra("title", works[p].title))
        }
        findViewById<View>(R.id.btn_notices).setOnClickListener { startActivity(Intent(this, NoticesActivity::class.java)) }
        findViewById<View>(R.id.btn_member).setOnClickListener { startActivity(Intent(this, MemberActivity::class.java)) }
        findViewById<View>(R.id.btn_chgpass).setOnClickListener { startActivity(Intent(this, ChgPassActivity::class.java)) }
        // Prefs.clearLogin runs before Ui.goLoginClear leaves the screen.
        findViewById<View>(R.id.btn_logout).setOnClickListener { Prefs.clearLogin(this); Ui.goLoginClear(this) }
        refresh()
    }

    private fun refresh() {
        // The dialog is dismissed first in the callback, whatever the outcome.
        val d = Ui.loading(this, "加载书架…")
        Api.get(this, "/api/works") { r ->
            d.dismiss()
            // On failure Ui.handleErr takes over and the current list stays unchanged.
            if (!r.ok) { Ui.handleErr(this, r); return@get }
            // The array is read from r.json's "list" field. If the body or its list is missing,
            // null is passed to Models.parseWorks as it is.
            works = Models.parseWorks(r.json?.getAsJsonArray("list"))
            adapter.notifyDataSetChanged()
        }
    }
}
