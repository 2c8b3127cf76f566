/*
 * Exercises the comment screen for work 1 in three tests. The first covers list rendering with one
 * hidden note, a reply prefix and round avatars. The second covers posting behind real-name
 * verification, replying, and deleting one's own note. The third covers the disabled send button
 * for an official account on an official work. screen is lazy, so each test builds one activity,
 * and the pause and resume act on the instance that owns the list.
 */
package com.gm.novelreader

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.gm.novelreader.stub.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/** Native graphics, so that the round crop of avatars really leaves the corners clear. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommentsActivityTest : AppTest() {
    private val screen by lazy {
        Robolectric.buildActivity(CommentsActivity::class.java,
            Intent(app, CommentsActivity::class.java).putExtra("wid", 1L).putExtra("wtitle", "星河旧梦")).setup()
    }

    private fun comments(): Pair<CommentsActivity, ListView> {
        val a = screen.get()
        val lv = a.findViewById<ListView>(R.id.lv_notes)
        // The first fetch is asynchronous, so the test waits until the list holds rows.
        assertTrue(Host.until { lv.adapter.count > 0 })
        return a to lv
    }

    /**
     * Builds a fresh row view for position i and reads its body, so the text reflects the
     * adapter's current data.
     */
    private fun ListView.body(i: Int) = adapter.getView(i, null, this).findViewById<TextView>(R.id.tv_body).text.toString()

    @Test fun theListHidesSensitiveNotesAndShowsRepliesAndAvatars() {
        backend.signIn("reader@example.com")
        val (a, lv) = comments()
        assertEquals("《星河旧梦》评论", a.text(R.id.tv_title))
        // The list holds two notes while a toast reports one hidden note.
        assertEquals(2, lv.adapter.count)
        assertEquals("已屏蔽 1 条违规评论", toast())
        // A reply's body is shown with the replied-to nickname as a prefix.
        assertEquals("@夜读人：同感，期待第二卷。", lv.body(1))
        val row = lv.adapter.getView(0, null, lv)
        val avatar = row.findViewById<ImageView>(R.id.iv_avatar)
        // The avatar downloads on a worker thread. The check waits for a 220-pixel-wide bitmap
        // whose centre pixel has the expected opaque colour, which shows the downloaded, cropped
        // image has replaced the placeholder.
        assertTrue(Host.until { (avatar.drawable as android.graphics.drawable.BitmapDrawable).bitmap.let { it.width == 220 && it.getPixel(110, 110) == 0xFF27AE60.toInt() } })
        // Pixel (2, 2) lies outside the circle, so after the round crop it must be fully
        // transparent. Checking this needs the native graphics mode set on the class.
        assertEquals(0, (avatar.drawable as android.graphics.drawable.BitmapDrawable).bitmap.getPixel(2, 2))
        assertEquals("官方测试号", lv.adapter.getView(1, null, lv).findViewById<TextView>(R.id.tv_official).text.toString())
    }

    @Test fun postingNeedsVerificationThenRepliesAndDeletesOnesOwn() {
        backend.signIn("reader@example.com")
        val (a, lv) = comments()
        a.type(R.id.et_note, "第一次发言"); a.tap(R.id.btn_send)
        // Sending before verification opens the verification dialog, and its positive button
        // starts VerifyActivity.
        awaitDialog("需要实名验证").press()
        val v = open<VerifyActivity>(awaitStarted().also { assertTrue(it.isFor(VerifyActivity::class.java)) })
        v.type(R.id.et_real_name, "张三"); v.type(R.id.et_id_no, "11010519491231002X"); v.tap(R.id.btn_submit)
        awaitToast("实名验证已通过")
        assertTrue(v.isFinishing); assertEquals(Activity.RESULT_OK, shadowOf(v).resultCode)
        assertEquals("verified", Prefs.verify(app))

        // Clicking position 1, the tester's note, enters reply mode, and the reply bar names the
        // target.
        lv.performItemClick(null, 1, 1)   // reply to the tester's note
        assertEquals("回复 @测试员（点击取消）", a.text(R.id.tv_reply_bar))
        a.type(R.id.et_note, "我也是"); a.tap(R.id.btn_send)
        awaitToast("发表成功")
        assertEquals("", a.text(R.id.et_note))
        // Pausing and resuming the same instance refetches the list, which now holds the reply as
        // a third row.
        screen.pause().resume()   // back on the screen, the list is fetched again
        assertTrue(Host.until { lv.adapter.count == 3 })
        assertEquals("@测试员：我也是", lv.body(2))

        // A long press on someone else's note is refused with a toast. On one's own note at
        // position 2 it asks for confirmation, and the delete brings the count back to 2.
        lv.onItemLongClickListener.onItemLongClick(lv, null, 1, 1)
        assertEquals("只能删除自己发表的评论", toast())
        lv.onItemLongClickListener.onItemLongClick(lv, null, 2, 2)
        awaitDialog("删除评论").press(BUTTON_POSITIVE)
        awaitToast("已删除")
        assertEquals(2, lv.adapter.count)
    }

    @Test fun anOfficialAccountCannotCommentOnAnOfficialWork() {
        backend.signIn("official@example.com")
        // The official flag is stored in Prefs before the screen opens, so the send button comes
        // up disabled with its refusal text.
        Prefs.saveOfficial(app, 1)
        val (a, _) = comments()
        val send = a.findViewById<Button>(R.id.btn_send)
        assertFalse(send.isEnabled)
        assertEquals("官方作品不接受官方评论", send.text.toString())
    }
}
