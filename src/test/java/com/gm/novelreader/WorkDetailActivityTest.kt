/*
 * Opens WorkDetailActivity for a wid and checks the header, part rows and cover, plus the screens
 * that taps start, against the backend's works 1, 2 and 3. Part rows are added to box_parts once
 * the detail reply arrives, so tests wait on its child count.
 */
package com.gm.novelreader

import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.gm.novelreader.stub.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkDetailActivityTest : AppTest() {
    private fun detail(wid: Long) = open<WorkDetailActivity>(
        Intent(app, WorkDetailActivity::class.java).putExtra("wid", wid).putExtra("title", "t"))

    @Test fun detailShowsTheWorkItsCoverAndItsPartsAndOpensAPart() {
        backend.signIn("reader@example.com")
        val a = detail(1)
        val box = a.findViewById<LinearLayout>(R.id.box_parts)
        assertTrue(Host.until { box.childCount == 2 })
        assertEquals("星河旧梦", a.text(R.id.tv_wtitle))
        assertEquals("作者：云舟  ·  官方账号", a.text(R.id.tv_wauthor))
        // 67 is the total length of work 1's chapter bodies, which the backend reports as
        // word_count.
        assertEquals("67 字 · 更新于 2026-11-30", a.text(R.id.tv_wmeta))
        assertEquals("混合", a.text(R.id.tv_wbadge))
        fun part(i: Int, id: Int) = box.getChildAt(i).findViewById<TextView>(id).text.toString()
        assertEquals(listOf("免费阅读", "免费", "已解锁"), listOf(part(0, R.id.tv_price), part(0, R.id.tv_badge), part(0, R.id.tv_lock)))
        assertEquals(listOf("卡密解锁", "卡密解锁", "未解锁"), listOf(part(1, R.id.tv_price), part(1, R.id.tv_badge), part(1, R.id.tv_lock)))
        assertTrue(Host.until { a.findViewById<ImageView>(R.id.iv_cover).shownWidth() == 60 })

        // Tapping the locked card part starts ChaptersActivity with its pid, its access mode and
        // its locked flag.
        box.getChildAt(1).performClick()
        val i = awaitStarted()
        assertTrue(i.isFor(ChaptersActivity::class.java))
        assertEquals(12L, i.getLongExtra("pid", 0)); assertEquals("card", i.getStringExtra("access_mode"))
        assertTrue(i.getBooleanExtra("locked", false))
        // The notes button starts a screen carrying the current work's wid.
        a.tap(R.id.btn_notes)
        assertEquals(1L, awaitStarted().getLongExtra("wid", 0))
    }

    @Test fun aBrokenCoverKeepsThePlaceholderAndCustomPartsShowTheirHint() {
        backend.signIn("reader@example.com")
        val a = detail(3)
        assertTrue(Host.until { a.text(R.id.tv_wtitle) == "旧物店" })
        // Half a second of looper time gives the broken cover its chance to fail, so the 240 px
        // placeholder is known to remain.
        Host.until(500) { false }
        assertEquals(240, a.findViewById<ImageView>(R.id.iv_cover).shownWidth())

        val b = detail(2)
        val box = b.findViewById<LinearLayout>(R.id.box_parts)
        assertTrue(Host.until { box.childCount == 2 })
        assertEquals("作者：云舟", b.text(R.id.tv_wauthor))
        // This part shows the price_hint text sent for it.
        assertEquals("活动限定", box.getChildAt(1).findViewById<TextView>(R.id.tv_price).text.toString())
    }
}
