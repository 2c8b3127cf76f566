/*
 * Lists three notices and checks the type labels, a title and a time. It then opens the first
 * notice, which marks it read, and deletes it from its dialog. A direct backend call finally
 * confirms that only notices 2 and 3 remain.
 */
package com.gm.novelreader

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.gm.novelreader.stub.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NoticesActivityTest : AppTest() {
    @Test fun noticesAreListedReadAndDeleted() {
        val token = backend.signIn("reader@example.com")
        val a = open<NoticesActivity>()
        val lv = a.findViewById<ListView>(R.id.lv_notices)
        assertTrue(Host.until { lv.adapter.count == 3 })
        // Builds a fresh row on each call, so reads reflect the adapter's data after the read and
        // the delete.
        fun cell(i: Int, id: Int) = lv.adapter.getView(i, null, lv).findViewById<TextView>(id)
        assertEquals(listOf("置顶", "最新"), (0..1).map { cell(it, R.id.tv_notice_type).text.toString() })
        // The third notice has no type label, so its label view is hidden.
        assertEquals(View.GONE, cell(2, R.id.tv_notice_type).visibility)
        assertEquals("最新消息", cell(1, R.id.tv_notice_title).text.toString())
        assertEquals("2026-12-10 09:00", cell(0, R.id.tv_notice_time).text.toString())

        lv.performItemClick(null, 0, 0)
        val d = awaitDialog("年末书友活动")
        assertEquals("2026-12-10 09:00\n\n参加活动可获得限定作品解锁码。", shadowOf(d).message.toString())
        // The unread marker clears only after the read request returns, so the test waits for it.
        assertTrue(Host.until { cell(0, R.id.tv_notice_unread).visibility == View.GONE })

        // The notice dialog's neutral button starts deletion, which asks for confirmation in a
        // second dialog.
        d.press(BUTTON_NEUTRAL)
        awaitDialog("删除通知").press()
        awaitToast("已删除")
        assertEquals(2, lv.adapter.count)
        val left = call("GET", "/api/notices", token = token).getAsJsonArray("list")
        assertEquals(listOf(2L, 3L), left.map { it.asJsonObject.get("nid").asLong })
    }
}
