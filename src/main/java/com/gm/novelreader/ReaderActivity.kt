/*
 * Shows one chapter's text at a time and moves between chapters. onCreate reads the starting
 * position from intent extras, wires the buttons and a fling detector, then starts two independent
 * network loads: the volume's ordered chapter list and the current chapter body. The body response
 * supplies prev/next neighbours and first/last flags, which step() prefers; the local list and
 * curIndex are used only when the neighbour for that direction is null. A 403 response or a locked
 * neighbour opens the unlock guide instead of moving.
 */
package com.gm.novelreader

import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView

/**
 * 阅读页：按卷 /api/parts/{pid}/chaps 拿到有序目录（含是否解锁 locked），再按 cid 拉正文 /api/chaps/{cid}。
 * 顶部 ← / 目录 返回上一页；上下快速滑动、底部按钮切章，点正文切换控制条。达到章节边界（到底/到头）时有提示。
 * 进入锁章时弹解锁引导弹窗。
 */
class ReaderActivity : BaseActivity() {

    private lateinit var sv: ScrollView
    private lateinit var tvBody: TextView
    private lateinit var tvChapTitle: TextView
    private lateinit var tvTopTitle: TextView
    private lateinit var topBar: View
    private lateinit var bottomBar: View
    private lateinit var gesture: GestureDetector

    // 当前阅读位置
    private var wid: Long = 0L
    private var pid: Long = 0L          // 卷 ID（用于目录/卷内顺序回退）
    private var cid: Long = 0L
    private var wtitle: String = ""
    private var pname: String = ""
    private var ctitle: String = ""
    /**
     * Zero or less means unknown; refreshTitle then tries to fill it from chaps[curIndex].
     */
    private var chapNo: Int = 0

    // 服务端给的上章/下章 + 边界标志
    private var navPrev: Models.NavChapter? = null
    private var navNext: Models.NavChapter? = null
    private var atFirst: Boolean = false
    /**
     * Set from each body response and consulted by step only when the server neighbour for that
     * direction is null.
     */
    private var atLast: Boolean = false

    // 本地目录（有序）+ 当前章下标，用于客户端兜底定位下一章
    private var chaps: List<Models.Chapter> = emptyList()
    /**
     * -1 while the list is not loaded or the current cid is absent from it; step's local fallback
     * does nothing in that state.
     */
    private var curIndex: Int = -1
    private var fontSp: Int = 17
    /**
     * Used for the unlock guide when the intent carries no access_mode.
     */
    private var accessMode: String = "card"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader)

        wid = intent.getLongExtra("wid", 0L)
        pid = intent.getLongExtra("pid", 0L)
        cid = intent.getLongExtra("cid", 0L)
        wtitle = intent.getStringExtra("wtitle") ?: ""
        pname = intent.getStringExtra("pname") ?: ""
        ctitle = intent.getStringExtra("title") ?: ""
        chapNo = intent.getIntExtra("chap_no", 0)
        accessMode = intent.getStringExtra("access_mode") ?: "card"
        fontSp = Prefs.font(this)

        sv = findViewById(R.id.sv_body)
        tvBody = findViewById(R.id.tv_body)
        tvChapTitle = findViewById(R.id.tv_chap_title)
        tvTopTitle = findViewById(R.id.tv_title)
        topBar = findViewById(R.id.top_bar)
        bottomBar = findViewById(R.id.bottom_bar)
        // 正文字号
        tvBody.textSize = fontSp.toFloat()

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        // Runs before any data arrives, so the first title comes from the intent's chap_no and
        // title extras.
        refreshTitle()
        findViewById<TextView>(R.id.btn_catalog).setOnClickListener {
            // 返回上一页
            finish()
        }
        tvBody.setOnClickListener { toggleBars() }

        findViewById<Button>(R.id.btn_prev).setOnClickListener { step(-1) }
        findViewById<Button>(R.id.btn_next).setOnClickListener { step(1) }
        findViewById<Button>(R.id.btn_font_dec).setOnClickListener { changeFont(-1) }
        findViewById<Button>(R.id.btn_font_inc).setOnClickListener { changeFont(1) }
        findViewById<Button>(R.id.btn_night).setOnClickListener {
            // recreate() reruns onCreate with this intent, so the current position is written into
            // it first and the reader reopens at the chapter reached through step().
            intent.putExtra("pid", pid).putExtra("cid", cid).putExtra("title", ctitle).putExtra("chap_no", chapNo)
            Prefs.saveNight(this, !Prefs.night(this)); recreate()
        }

        setupSwipe()
        // Both requests run independently; curIndex is only meaningful once the chapter list has
        // arrived.
        loadChapters()
        loadBody()
    }

    /** 快速上滑/下滑 切章；竖向位移需超过阈值才触发，避免正常阅读误翻 */
    private fun setupSwipe() {
        // 80dp converted to pixels; a fling with less vertical travel than this is ignored.
        val maxMove = Ui.dp(this, 80)   // 滑动位移阈值
        gesture = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // GestureDetector only reports onFling if onDown returns true for the gesture.
            override fun onDown(e: MotionEvent): Boolean = true
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // Without a start event the travel cannot be measured, so no chapter turn happens.
                val start = e1 ?: return false
                val dy = e2.y - start.y
                if (kotlin.math.abs(dy) < maxMove) return false   // 位移不够：不算翻章
                // Both tests must pass: a 100dp fling at 300 px/s is rejected for speed even
                // though its travel is enough.
                if (kotlin.math.abs(velocityY) < 400f) return false
                if (dy < 0) {
                    // 手指上滑（内容向上）=下一章：必须已经滚到正文底部才翻
                    // While more text lies below, an upward fling only scrolls the ScrollView.
                    if (sv.canScrollVertically(1)) return false
                    step(1)
                } else {
                    // 手指下滑（内容向下）=上一章：必须已经在正文顶部才翻
                    if (sv.scrollY > 0) return false
                    step(-1)
                }
                return true
            }
        })
        // Returning false lets the ScrollView still handle the touch for normal scrolling; the
        // detector only observes events.
        sv.setOnTouchListener { _, ev -> gesture.onTouchEvent(ev); false }
    }

    private fun toggleBars() {
        // Any state other than VISIBLE, including INVISIBLE, counts as hidden, so the next tap
        // shows both bars.
        val show = topBar.visibility != View.VISIBLE
        topBar.visibility = if (show) View.VISIBLE else View.GONE
        bottomBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun changeFont(delta: Int) {
        // At 28, +1 stays 28; at 12, -1 stays 12. The value is saved at once, so the next reader
        // opens at this size.
        fontSp = (fontSp + delta).coerceIn(12, 28)
        Prefs.saveFont(this, fontSp)
        tvBody.textSize = fontSp.toFloat()
    }

    /** 拿本书有序目录（由当前 pid 卷取章表），用于客户端兜底下一章 */
    private fun loadChapters() {
        // Uses pid as it is at call time; step and loadBody call this again when the chapter lies
        // in a different volume.
        Api.get(this, "/api/parts/${pid}/chaps") { r ->
            if (r.ok) {
                chaps = Models.parseChapters(r.json?.getAsJsonArray("list"))
                // 按 cid 定位当前章下标，找不到为 -1
                var idx = -1
                // Linear search; if a cid appears twice, the first match wins.
                for (i in chaps.indices) if (chaps[i].cid == cid) { idx = i; break }
                curIndex = idx
                // The title is rebuilt only while chapNo is still unknown, because refreshTitle
                // can now take it from chaps[curIndex].
                runOnUiThread { if (chapNo <= 0) refreshTitle() }
            }
        }
    }

    /** 加载当前章正文（经 Cache 获取）。 */
    private fun loadBody() {
        tvBody.text = "加载中…"
        // loadBody also runs after step() has set cid, so it always fetches whatever chapter cid
        // currently names; a reply for a chapter that cid no longer names is dropped.
        val want = cid
        Cache.getOrFetch(this, "/api/chaps/${cid}", cid) { r ->
            if (want != cid) return@getOrFetch
            if (r.ok) {
                val body = Models.parseChapterBody(r.json)
                runOnUiThread {
                    if (body.wid > 0) wid = body.wid
                    // A chapter from another volume triggers a reload of that volume's list, so
                    // curIndex is recomputed against the matching chapters.
                    if (body.pid > 0 && body.pid != pid) { pid = body.pid; loadChapters() }
                    // Null neighbours are stored as-is, which is what sends step() to the
                    // local-list fallback.
                    navPrev = body.prev; navNext = body.next
                    atFirst = body.atFirst; atLast = body.atLast
                    ctitle = body.title
                    if (body.chap_no > 0) chapNo = body.chap_no
                    refreshTitle()
                    tvBody.text = if (body.body.isBlank()) "（本章暂无内容）" else body.body
                    // Each chapter opens at the top, which also sets up the scrollY > 0 check for
                    // a swipe back to the previous chapter.
                    sv.scrollTo(0, 0)
                }
            } else {
                runOnUiThread {
                    // The text is cleared first, so neither the placeholder nor the old chapter
                    // stays on screen after a failure.
                    tvBody.text = ""
                    // A 403 is treated as locked content and opens the guide with the server's
                    // hint; any other failure goes to Ui.handleErr.
                    if (r.http == 403) {
                        Ui.showUnlockGuide(this, accessMode, r.unlockHint, "chapter", cid, ctitle)
                    } else {
                        Ui.handleErr(this, r)
                    }
                }
            }
        }
    }

    /** 按当前 chapNo（或本地目录）刷新标题 */
    private fun refreshTitle() {
        // With chapNo 0 and curIndex 3 where chaps[3].chap_no is 12, chapNo becomes 12; the bounds
        // check covers an index outside the current list.
        if (chapNo <= 0 && curIndex >= 0 && curIndex < chaps.size) {
            val c = chaps[curIndex].chap_no
            if (c > 0) chapNo = c
        }
        val label = Ui.chapName(chapNo, ctitle)
        tvTopTitle.text = label
        tvChapTitle.text = label
    }

    /**
     * 上一章 / 下一章。
     * 优先用服务端给的 navPrev/navNext；若为空，再用本地目录按 curIndex 兜底。
     */
    private fun step(dir: Int) {
        // 1) 服务端给了相邻章，直接用
        val nav = if (dir > 0) navNext else navPrev
        // A server neighbour wins even if the local list would point elsewhere.
        if (nav != null) {
            // The position stays unchanged; a blank access_mode falls back to "card" and no hint
            // is passed.
            if (nav.locked) {
                Ui.showUnlockGuide(this, nav.access_mode.ifBlank { "card" }, "", "chapter", nav.cid, nav.title)
                return
            }
            // cid must be updated before loadBody, which builds its request from it.
            cid = nav.cid
            if (nav.pid > 0 && nav.pid != pid) { pid = nav.pid; loadChapters() }
            ctitle = nav.title
            if (nav.chap_no > 0) chapNo = nav.chap_no
            // 同步本地目录下标（找不到为 -1）
            var idx = -1
            for (i in chaps.indices) if (chaps[i].cid == nav.cid) { idx = i; break }
            curIndex = idx
            refreshTitle()
            loadBody()
            return
        }

        // 2) 服务端没给：先按边界标志拦，再用本地目录按 curIndex 兜底
        if ((dir > 0 && atLast) || (dir < 0 && atFirst)) {
            Ui.toast(this, if (dir >= 0) "已经是最后一章了" else "已经是第一章了")
            return
        }
        // With no list yet or the current cid not found, the step does nothing and shows no
        // message.
        if (chaps.isEmpty() || curIndex < 0) {
            return
        }
        val target = curIndex + dir
        // With curIndex 4 and dir -1 the target is 3; with curIndex 0 the target is -1, which
        // shows the first-chapter toast.
        if (target < 0 || target >= chaps.size) {
            Ui.toast(this, if (dir >= 0) "已经是最后一章了" else "已经是第一章了")
            return
        }
        val c = chaps[target]
        if (c.locked) {
            Ui.showUnlockGuide(this, c.access_mode.ifBlank { "card" }, "", "chapter", c.cid, c.title)
            return
        }
        cid = c.cid
        ctitle = c.title
        // Unlike the server path, chapNo is overwritten even when zero, and pid is left alone
        // because chaps belong to the current volume.
        chapNo = c.chap_no
        curIndex = target
        refreshTitle()
        loadBody()
    }
}
