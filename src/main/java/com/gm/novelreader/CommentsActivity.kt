/*
 * Lists, posts and deletes comments for the single work whose id arrives in the wid extra. Each
 * onResume refetches the list, runs it through Sens.filterList and replaces notes, which the
 * inline adapter reads by position; workOfficial from the same response decides whether sending is
 * blocked. Tapping a row stores replyTo and replyNick so the next send carries parent_nid, and
 * tapping the reply bar clears them. Long-pressing your own comment deletes it on the server and
 * then drops it from notes locally.
 */
package com.gm.novelreader

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonObject

class CommentsActivity : BaseActivity() {
    private var wid = 0L
    private var wtitle = ""
    /**
     * Zero means the next comment is not a reply; only values above zero are sent as parent_nid.
     */
    private var replyTo = 0L
    private var replyNick = ""
    private lateinit var lv: ListView
    lateinit var etNote: EditText
    private lateinit var tvReplyBar: TextView
    private lateinit var btnSend: Button
    /**
     * Always replaced as a whole list, never changed in place, and the adapter is then notified on
     * the UI thread so count and rows stay in step.
     */
    var notes = listOf<Models.Comment>()

    private val adapter = object : BaseAdapter() {
        override fun getCount() = notes.size
        override fun getItem(p: Int) = notes[p]
        override fun getItemId(p: Int) = p.toLong()
        override fun getView(p: Int, cv: View?, parent: ViewGroup): View {
            // Reuses the recycled row when one is passed in and inflates a new one only otherwise.
            val v = cv ?: layoutInflater.inflate(R.layout.item_comment, parent, false)
            val n = notes[p]
            val iv = v.findViewById<ImageView>(R.id.iv_avatar)
            if (n.avatar.isNotBlank()) ImgLoader.loadCircle(iv, Api.absUrl(this@CommentsActivity, n.avatar), n.nickname)
            else Ui.avatarPlaceholder(iv, n.nickname)
            v.findViewById<TextView>(R.id.tv_nick).text = n.nickname
            v.findViewById<TextView>(R.id.tv_official).apply {
                when {
                    n.official -> { text = "官方"; visibility = View.VISIBLE }
                    n.tester -> { text = "官方测试号"; visibility = View.VISIBLE }
                    else -> visibility = View.GONE
                }
            }
            // Trims an ISO-style timestamp to minute precision, so "YYYY-MM-DDThh:mm:ss" is shown
            // as "YYYY-MM-DD hh:mm".
            v.findViewById<TextView>(R.id.tv_time).text = n.created_at.take(16).replace("T", " ")
            val body = if (n.parent_nid > 0) {
                // The parent is looked up only among the loaded notes, so a parent that was
                // filtered out or deleted, or one with a blank nickname, leaves the body without
                // the @ prefix.
                val pn = notes.firstOrNull { it.nid == n.parent_nid }?.nickname
                if (!pn.isNullOrBlank()) "@$pn：${n.note_body}" else n.note_body
            } else n.note_body
            v.findViewById<TextView>(R.id.tv_body).text = body
            return v
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comments)
        Ui.bindBack(this)
        wid = intent.getLongExtra("wid", 0)
        wtitle = intent.getStringExtra("wtitle") ?: ""
        findViewById<TextView>(R.id.tv_title).text =
            if (wtitle.isBlank()) "评论区" else "《$wtitle》评论"
        lv = findViewById(R.id.lv_notes)
        lv.adapter = adapter
        lv.setOnItemClickListener { _, _, p, _ ->
            val n = notes[p]; replyTo = n.nid; replyNick = n.nickname
            tvReplyBar.visibility = View.VISIBLE
            tvReplyBar.text = "回复 @$replyNick（点击取消）"
        }
        lv.setOnItemLongClickListener { _, _, p, _ ->
            val n = notes[p]
            if (!n.mine) Ui.toast(this, "只能删除自己发表的评论")
            else confirmDeleteMine(n)
            true
        }
        // These lateinit views are assigned after the listeners above are registered; that works
        // because the listeners run only on later user taps.
        etNote = findViewById(R.id.et_note)
        tvReplyBar = findViewById(R.id.tv_reply_bar)
        btnSend = findViewById(R.id.btn_send)
        tvReplyBar.setOnClickListener { clearReply() }
        btnSend.setOnClickListener { send() }
        findViewById<TextView>(R.id.tv_rules).setOnClickListener { showCommentRules() }
    }

    /**
     * Refetches on every resume, including the first one right after onCreate.
     */
    override fun onResume() { super.onResume(); refresh() }

    private fun refresh() {
        Api.get(this, "/api/works/$wid/notes") { r ->
            if (r.ok) {
                // Each comment is checked on its nickname and body joined by a space; the second
                // value of the pair is how many comments were removed.
                val (kept, hit) = Sens.filterList(Models.parseComments(r.json?.getAsJsonArray("list"))){ it.nickname + " " + it.note_body }
                notes = kept
                // A missing or JSON-null work_official counts as false.
                workOfficial = r.json?.get("work_official")?.takeUnless { it.isJsonNull }?.asBoolean ?: false
                // The list and flag are assigned first, and only the view refresh, the button
                // state and the toast are posted to the UI thread.
                runOnUiThread {
                    adapter.notifyDataSetChanged()
                    updateSendState()
                    if (hit > 0) Ui.toast(this, "已屏蔽 $hit 条违规评论")
                }
            }
            else Ui.handleErr(this, r)
        }
    }

    private var workOfficial = false

    private fun showCommentRules() {
        AlertDialog.Builder(this)
            .setTitle("评论规则")
            .setMessage(
                "1. 友善交流，禁止辱骂、人身攻击、地域或性别歧视。\n" +
                "2. 禁止广告与导流：微信号、QQ、公众号、群链接、二维码等。\n" +
                "3. 禁止色情低俗、暴力血腥、政治敏感及其他违法违规内容。\n" +
                "4. 禁止泄露他人隐私：真实姓名、住址、电话、开盒信息等。\n" +
                "5. 禁止刷屏、刷评、恶意引战与剧透骚扰。\n" +
                "6. 评论提交后进入审核，通过后才对所有人展示。\n" +
                "7. 违规内容将被屏蔽，多次违规将限制发言直至封禁账号。"
            )
            .setPositiveButton("我知道了", null)
            .show()
    }

    private fun updateSendState() {
        // Sending is blocked only when the work is official and Prefs.official for this account
        // returns 1.
        val blocked = workOfficial && Prefs.official(this) == 1
        btnSend.isEnabled = !blocked
        btnSend.alpha = if (blocked) 0.45f else 1f
        btnSend.text = if (blocked) "官方作品不接受官方评论" else "发送"
    }

    private fun send() {
        // Repeats the check from updateSendState, so the rule still holds even if the button is
        // somehow enabled.
        if (workOfficial && Prefs.official(this) == 1) {
            Ui.toast(this, "官方作品不接受官方账号评论"); return
        }
        val body = etNote.text.toString().trim()
        if (body.isEmpty()) { Ui.toast(this, "评论内容不能为空"); return }
        // The 500 limit counts UTF-16 chars, not visible characters.
        if (body.length > 500) { Ui.toast(this, "评论最多 500 字"); return }
        if (Sens.hit(body)) { Ui.toast(this, "当前内容存在不友好的内容，涉嫌违反评论区规范，请修改后重试"); return }
        val req = JsonObject().apply {
            addProperty("note_body", body)
            // parent_nid is added only while a reply target is set.
            if (replyTo > 0) addProperty("parent_nid", replyTo)
        }
        val dlg = Ui.loading(this, "发送中…")
        Api.post(this, "/api/works/$wid/notes", req) { r ->
            dlg.dismiss()
            if (r.ok) {
                // A missing or null pending counts as true, so the under-review message is the
                // default.
                val pending = r.json?.get("pending")?.takeIf { !it.isJsonNull }?.asBoolean ?: true
                Ui.toast(this, if (pending) "已提交，审核通过后显示" else "发表成功")
                // The list is not refetched here, so a new comment shows only after the next
                // refresh.
                etNote.setText("")
                clearReply()
            } else Ui.handleErr(this, r)
        }
    }

    private fun confirmDeleteMine(c: Models.Comment) {
        AlertDialog.Builder(this)
            .setTitle("删除评论")
            .setMessage("确定删除这条评论吗？删除后不可恢复。")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                val dlg = Ui.loading(this, "删除中…")
                Api.delete(this, "/api/notes/${c.nid}") { r ->
                    dlg.dismiss()
                    if (!r.ok) Ui.handleErr(this, r)
                    else {
                        // Removes the comment locally by nid so no refetch is needed.
                        notes = notes.filter { it.nid != c.nid }
                        runOnUiThread { adapter.notifyDataSetChanged(); Ui.toast(this, "已删除") }
                    }
                }
            }
            .show()
    }

    /**
     * Resets the reply target to "not a reply" and hides the bar.
     */
    fun clearReply() {
        replyTo = 0; replyNick = ""
        tvReplyBar.visibility = View.GONE
        tvReplyBar.text = ""
    }
}
