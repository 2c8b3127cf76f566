/*
 * Lists the server's notices, fetched and filtered on every resume, and lets the user read, mark
 * and delete them. The notices list is the one shared state: refresh, delete and markRead replace
 * it inside network callbacks, then notify the adapter on the UI thread. Tapping a row marks it
 * read if needed and opens the full text. A long press, or the detail dialog's delete button,
 * leads to the same confirm-then-delete flow.
 */
package com.gm.novelreader

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonObject

/**
 * 站内通知:活动公告、最新消息、回复提醒、审核结果等,
 * 统一来自 /api/notices,长按可删除。
 */
class NoticesActivity : BaseActivity() {

    private lateinit var lv: ListView
    /**
     * The list is always replaced, never changed in place, and the adapter reads it by position.
     */
    private var notices: List<Models.Notice> = emptyList()

    private val adapter = object : BaseAdapter() {
        override fun getCount() = notices.size
        override fun getItem(p: Int) = notices[p]
        override fun getItemId(p: Int) = p.toLong()
        override fun getView(pos: Int, cv: View?, parent: ViewGroup): View {
            val v = cv ?: layoutInflater.inflate(R.layout.item_notice, parent, false)
            val n = notices[pos]
            // A blank title falls back to the type's display name.
            v.findViewById<TextView>(R.id.tv_notice_title).text =
                n.title.ifBlank { typeName(n.type) }
            v.findViewById<TextView>(R.id.tv_notice_body).text = n.body
            // The timestamp is cut to 16 characters and "T" becomes a space, so
            // yyyy-MM-ddTHH:mm:ss shows as yyyy-MM-dd HH:mm.
            v.findViewById<TextView>(R.id.tv_notice_time).text =
                n.created_at.take(16).replace("T", " ")
            val unread = v.findViewById<TextView>(R.id.tv_notice_unread)
            unread.visibility = if (n.is_read == 0) View.VISIBLE else View.GONE
            val tv = v.findViewById<TextView>(R.id.tv_notice_type)
            // Pinned takes precedence over type, so a pinned activity notice shows the pinned
            // label.
            val label = when {
                n.pinned == 1 -> "置顶"
                n.type == "activity" -> "活动"
                n.type == "news" -> "最新"
                else -> ""
            }
            // Both branches set visibility because rows are recycled and may carry the previous
            // row's state.
            if (label.isNotEmpty()) {
                tv.text = label
                tv.visibility = View.VISIBLE
            } else {
                tv.visibility = View.GONE
            }
            return v
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notices)
        Ui.bindBack(this)
        lv = findViewById(R.id.lv_notices)
        lv.adapter = adapter
        lv.setOnItemClickListener { _, _, i, _ ->
            val n = notices[i]
            // Only unread notices send a read request, and the detail dialog opens without waiting
            // for it.
            if (n.is_read == 0) markRead(n.nid)
            // 全文
            showDetail(n)
        }
        lv.setOnItemLongClickListener { _, _, i, _ ->
            confirmDelete(notices[i])
            // Returning true consumes the long press so the click handler does not also fire.
            true
        }
    }

    /** 通知全文;提供单条删除入口 */
    private fun showDetail(n: Models.Notice) {
        val t = n.created_at.take(16).replace("T", " ")
        AlertDialog.Builder(this)
            .setTitle(n.title.ifBlank { typeName(n.type) })
            .setMessage(t + "\n\n" + n.body.ifBlank { "（无内容）" })
            .setNegativeButton("关闭", null)
            .setNeutralButton("删除这条") { _, _ -> confirmDelete(n) }
            .show()
    }

    /** 单条删除(确认后) */
    private fun confirmDelete(n: Models.Notice) {
        AlertDialog.Builder(this)
            .setTitle("删除通知")
            .setMessage("确定删除这条通知吗？删除后不再出现在你的通知列表。")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                val body = JsonObject().apply { addProperty("nid", n.nid) }
                val dlg = Ui.loading(this, "删除中…")
                Api.post(this, "/api/notices/delete", body) { r ->
                    dlg.dismiss()
                    if (!r.ok) { Ui.handleErr(this, r); return@post }
                    // On success the notice is removed locally by nid instead of reloading from
                    // the server.
                    notices = notices.filter { it.nid != n.nid }
                    runOnUiThread {
                        adapter.notifyDataSetChanged()
                        Ui.toast(this, "已删除")
                        if (notices.isEmpty()) Ui.toast(this, "暂无通知")
                    }
                }
            }
            .show()
    }

    /**
     * Reloading on every resume picks up changes made while the screen was hidden.
     */
    override fun onResume() { super.onResume(); refresh() }

    /**
     * Unknown or missing types fall back to the generic system-notice name.
     */
    private fun typeName(t: String) = when (t) {
        "news" -> "最新消息"
        "activity" -> "活动公告"
        "reply" -> "回复提醒"
        "approve_comment" -> "评论已通过审核"
        "reject_comment" -> "评论未通过审核"
        else -> "系统通知"
    }

    private fun refresh() {
        val dlg = Ui.loading(this, "加载中…")
        Api.get(this, "/api/notices") { r ->
            dlg.dismiss()
            if (!r.ok) { Ui.handleErr(this, r); return@get }
            // 展示前按标题和正文过滤,屏蔽违规通知
            val (kept, hidden) = Sens.filterList(
                Models.parseNotices(r.json?.getAsJsonArray("list"))
            ) { it.title + " " + it.body }
            notices = kept
            runOnUiThread {
                adapter.notifyDataSetChanged()
                if (notices.isEmpty()) Ui.toast(this, "暂无通知")
                else if (hidden > 0) Ui.toast(this, "已屏蔽 $hidden 条违规通知")
            }
        }
    }

    private fun markRead(nid: Long) {
        val body = JsonObject().apply { addProperty("nid", nid) }
        // No loading dialog is shown and failures are ignored; on success the local copy gets
        // is_read = 1, which hides its unread marker.
        Api.post(this, "/api/notices/read", body) { r ->
            if (r.ok) {
                notices = notices.map { if (it.nid == nid) it.copy(is_read = 1) else it }
                runOnUiThread { adapter.notifyDataSetChanged() }
            }
        }
    }
}
