/*
 * Checks the shelf screen against the backend's three works. It covers the rows' titles, authors,
 * tags and badges, cover loading with a placeholder fallback, the buttons that start other
 * screens, sign-out, and what a rejected token does. Rows are built by calling the adapter's
 * getView directly, and Host.until waits for the list reply and the cover loads.
 */
package com.gm.novelreader

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.gm.novelreader.stub.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The width of what an ImageView shows: the served cover is 60 px wide, the placeholder 240. */
fun ImageView.shownWidth() = (drawable as BitmapDrawable).bitmap.width

class ShelfActivityTest : AppTest() {
    @Test fun shelfShowsTheWorksWithCoversAndBadgesAndOpensOne() {
        backend.signIn("reader@example.com")
        val a = open<ShelfActivity>()
        val lv = a.findViewById<ListView>(R.id.lv_works)
        // Rows are built by getView only after the reply fills the adapter. The wait on covers[0]
        // below shows the loader still reaches these detached rows.
        assertTrue(Host.until { lv.adapter.count == 3 })
        val rows = (0 until 3).map { lv.adapter.getView(it, null, lv) }
        fun cell(r: Int, id: Int) = rows[r].findViewById<TextView>(id).text.toString()
        assertEquals("星河旧梦", cell(0, R.id.tv_title))
        assertEquals("云舟  ·  官方", cell(0, R.id.tv_author))
        assertEquals("#科幻  #冒险  #群像", cell(0, R.id.tv_tags))
        // The badges follow access_badge: mixed shows 混合 and card shows 卡密解锁.
        assertEquals(listOf("混合", "混合", "卡密解锁"), (0 until 3).map { cell(it, R.id.tv_badge) })
        assertEquals("光原", cell(1, R.id.tv_author))
        val covers = rows.map { it.findViewById<ImageView>(R.id.iv_cover) }
        assertTrue(Host.until { covers[0].shownWidth() == 60 })
        assertEquals(240, covers[1].shownWidth())   // no cover: placeholder
        assertEquals(240, covers[2].shownWidth())   // broken cover: placeholder stays

        // Clicking the third row starts WorkDetailActivity with that work's wid and title as
        // extras.
        lv.performItemClick(rows[2], 2, 2)
        val i = awaitStarted()
        assertTrue(i.isFor(WorkDetailActivity::class.java))
        assertEquals(3L, i.getLongExtra("wid", 0)); assertEquals("旧物店", i.getStringExtra("title"))
    }

    @Test fun entriesOpenTheirScreensAndSignOutKeepsProgressAndSettings() {
        backend.signIn("reader@example.com")
        Prefs.saveProgress(app, 111, 40); Prefs.saveFont(app, 20)
        val a = open<ShelfActivity>()
        a.tap(R.id.btn_notices); assertTrue(awaitStarted().isFor(NoticesActivity::class.java))
        a.tap(R.id.btn_member); assertTrue(awaitStarted().isFor(MemberActivity::class.java))
        a.tap(R.id.btn_chgpass); assertTrue(awaitStarted().isFor(ChgPassActivity::class.java))
        a.tap(R.id.btn_logout); assertTrue(awaitStarted().isFor(LoginActivity::class.java))
        assertFalse(Prefs.hasToken(app))
        // Sign-out clears only the login fields, so reading progress and font size survive.
        assertEquals(40, Prefs.progress(app, 111)); assertEquals(20, Prefs.font(app))
    }

    @Test fun aRejectedSessionGoesBackToSignIn() {
        Prefs.saveToken(app, "stale")
        // The backend knows no such token and answers 401, which sends the user back to sign in
        // with a toast.
        open<ShelfActivity>()
        assertTrue(awaitStarted().isFor(LoginActivity::class.java))
        assertEquals("登录已过期，请重新登录", toast())
    }
}
