/*
 * Drives ReaderActivity against the backend. Each test opens the reader on a chapter through an
 * intent carrying wid, pid, cid and access_mode, then checks the body, the titles, the toasts and
 * the unlock guide after taps. Bodies and their neighbours arrive as network replies, so checks
 * wait in Host.until, which runs the main looper until the condition holds. Cache and Prefs are
 * seeded or read directly because the activity keeps chapters and settings there across launches.
 */
package com.gm.novelreader

import android.content.Intent
import android.widget.TextView
import com.gm.novelreader.stub.Backend
import com.gm.novelreader.stub.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReaderActivityTest : AppTest() {
    /**
     * The defaults suit the free chapters of part 11. Locked chapters need their own pid and mode,
     * as the second test passes 12 and card.
     */
    private fun reader(cid: Long, pid: Long = 11, mode: String = "free") = open<ReaderActivity>(
        Intent(app, ReaderActivity::class.java).putExtra("wid", 1L).putExtra("pid", pid).putExtra("cid", cid)
            .putExtra("access_mode", mode))

    private fun ReaderActivity.awaitBody(s: String) = assertTrue("body '$s'", Host.until { text(R.id.tv_body) == s })

    @Test fun readsAChapterAndTurnsThroughTheServersNeighbours() {
        backend.signIn("reader@example.com")
        val a = reader(111)
        a.awaitBody("舰桥的灯一盏盏熄灭，只剩星图还亮着。")
        assertEquals("第一章 迷航", a.text(R.id.tv_title))
        // Chapter 111 comes back with at_first set and no prev, so tapping prev only shows a
        // toast.
        a.tap(R.id.btn_prev)
        assertEquals("已经是第一章了", toast())
        a.tap(R.id.btn_next); a.awaitBody("星图上多出了一颗不该存在的星。")
        assertEquals("第二章 星图", a.text(R.id.tv_chap_title))
        a.tap(R.id.btn_next); a.awaitBody("冬眠舱里的人睁开了眼睛。")
        a.tap(R.id.btn_next)   // the next one, in part 12, is locked
        assertEquals(listOf("输入卡密解锁"), guideRows().map { it.text.toString() })
        Host.dialog()!!.dismiss()
        // Dismissing the guide leaves 113 as the current chapter, so prev steps back to 112.
        a.tap(R.id.btn_prev); a.awaitBody("星图上多出了一颗不该存在的星。")
    }

    @Test fun aLockedChapterOpensTheGuideAndTheLastOneStops() {
        val token = backend.signIn("reader@example.com")
        val locked = reader(121, 12, "card")
        assertEquals(1, guideRows().size)
        assertEquals("", locked.text(R.id.tv_body))

        call("POST", "/api/cards/redeem", Backend.obj("card_key" to "光原GMPART12UNLOCK0001"), token)
        val a = reader(122, 12, "card")
        a.awaitBody("回声来自十年前的自己。")
        a.tap(R.id.btn_next)
        assertEquals("已经是最后一章了", toast())
    }

    @Test fun bodiesComeFromTheCacheOnASecondVisitAndTheLocalListStepsWithoutNeighbours() {
        backend.signIn("reader@example.com")
        reader(112).awaitBody("星图上多出了一颗不该存在的星。")
        // A copy cached without neighbours: stepping falls back to the part's chapter list.
        Cache.save(app, 113, """{"cid":113,"pid":11,"chap_no":3,"chap_title":"苏醒","chap_body":"缓存的正文"}""")
        val a = reader(113)
        assertEquals("缓存的正文", a.text(R.id.tv_body))
        // A condition that never holds turns until into a plain 3 s wait with the looper running,
        // so the part's chapter list can arrive before stepping.
        Host.until(3000) { false }   // the part's list arrives
        a.tap(R.id.btn_next)
        assertEquals("已经是最后一章了", toast())
        backend.stop()
        a.tap(R.id.btn_prev)   // chapter 112 again, served from the cache with the backend gone
        assertEquals("星图上多出了一颗不该存在的星。", a.text(R.id.tv_body))
        assertEquals("第二章 星图", a.text(R.id.tv_title))
    }

    @Test fun theFontSizeIsKeptWithinItsRangeAndNightModeSwitchesTheme() {
        backend.signIn("reader@example.com")
        val a = reader(111)
        a.tap(R.id.btn_font_inc); a.tap(R.id.btn_font_inc)
        assertEquals(19, Prefs.font(app))
        assertEquals(19f, reader(111).findViewById<TextView>(R.id.tv_body).textSize)
        repeat(10) { a.tap(R.id.btn_font_dec) }
        // Ten steps down from 19 would reach 9, but the size stops at its floor of 12.
        assertEquals(12, Prefs.font(app))
        assertEquals(0xFFF3F4F7.toInt(), Ui.cardBg(a))
        a.tap(R.id.btn_night)
        assertTrue(Prefs.night(app))
        assertEquals(0xFF1F2124.toInt(), Ui.cardBg(reader(111)))
    }
}
