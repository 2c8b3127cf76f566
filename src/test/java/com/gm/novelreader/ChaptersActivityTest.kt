/*
 * Tests a part's chapter list and its unlock guide dialog. part opens ChaptersActivity for one
 * part and waits until rows arrive. The tests then read rows through the adapter, click them, and
 * check either the started intent or the guide's rows, which guideRows reads from the open dialog.
 */
package com.gm.novelreader

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.gm.novelreader.stub.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rows of the unlock guide that shows now, as text views. */
fun guideRows(): List<TextView> {
    // The guide's content view is cast to a ViewGroup whose children are all TextViews, one per
    // unlock option. A child of any other type would fail the cast.
    val root = shadowOf(awaitDialog("未解锁")).view as ViewGroup
    return (0 until root.childCount).map { root.getChildAt(it) as TextView }
}

class ChaptersActivityTest : AppTest() {
    private fun part(pid: Long, mode: String): Pair<ChaptersActivity, ListView> {
        val a = open<ChaptersActivity>(Intent(app, ChaptersActivity::class.java)
            .putExtra("wid", 1L).putExtra("pid", pid).putExtra("wtitle", "星河旧梦").putExtra("access_mode", mode))
        val lv = a.findViewById<ListView>(R.id.lv_chaps)
        // The rows come from an asynchronous request, so the test waits until at least one exists.
        assertTrue(Host.until { lv.adapter.count > 0 })
        return a to lv
    }

    @Test fun aFreePartListsItsChaptersAndOpensTheReader() {
        backend.signIn("reader@example.com")
        val (a, lv) = part(11, "free")
        assertEquals("星河旧梦", a.text(R.id.tv_title))
        // Position 1 is the second chapter, and its lock icon is gone in a part opened with mode
        // "free".
        val row = lv.adapter.getView(1, null, lv)
        assertEquals("第二章", row.findViewById<TextView>(R.id.tv_no).text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.iv_lock).visibility)
        // The expected extras (cid 112, chapter number 2 and the chapter title) come from the test
        // backend's data for part 11.
        lv.performItemClick(row, 1, 1)
        val i = awaitStarted()
        assertTrue(i.isFor(ReaderActivity::class.java))
        assertEquals(112L, i.getLongExtra("cid", 0)); assertEquals(2, i.getIntExtra("chap_no", 0))
        assertEquals("星图", i.getStringExtra("title"))
    }

    @Test fun aLockedChapterOpensTheUnlockGuideForItsAccessMode() {
        backend.signIn("reader@example.com")
        val (_, card) = part(12, "card")
        assertEquals(View.VISIBLE, card.adapter.getView(0, null, card).findViewById<View>(R.id.iv_lock).visibility)
        card.performItemClick(null, 0, 0)
        val rows = guideRows()
        // With access mode "card" the guide offers only the card-key row.
        assertEquals(listOf("输入卡密解锁"), rows.map { it.text.toString() })
        rows[0].performClick()
        assertTrue(awaitStarted().isFor(RedeemActivity::class.java))

        val (_, afdian) = part(21, "afdian")
        afdian.performItemClick(null, 0, 0)
        val two = guideRows()
        // Mode "afdian" puts its own row before the card-key row, and tapping that row opens
        // AfdianActivity.
        assertEquals(listOf("爱发电支持作者（获取解锁码）", "输入卡密解锁"), two.map { it.text.toString() })
        two[0].performClick()
        assertTrue(awaitStarted().isFor(AfdianActivity::class.java))
    }

    @Test fun theGuideShowsTheServersHintForCustomAccessOnly() {
        val c = open<ChaptersActivity>()
        // Calls the guide directly. The hint becomes a row only for mode "custom"; the second
        // call, with mode "card" and the same hint, leaves it out.
        Ui.showUnlockGuide(c, "custom", "参加活动获取解锁码", "part", 22, "下卷")
        assertEquals(listOf("参加活动获取解锁码", "输入卡密解锁"), guideRows().map { it.text.toString() })
        Ui.showUnlockGuide(c, "card", "参加活动获取解锁码", "part", 12, "第二卷")
        assertEquals(listOf("输入卡密解锁"), guideRows().map { it.text.toString() })
    }
}
