/*
 * Follows the password change screen through its gate. Before real-name verification the send
 * button is disabled and submit is refused. The test then verifies with the silent extra and hands
 * RESULT_OK back. It finishes with an emailed-code change, which the test backend records and
 * which leaves the app holding a different token.
 */
package com.gm.novelreader

import android.app.Activity
import android.widget.Button
import com.gm.novelreader.stub.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ChgPassActivityTest : AppTest() {
    @Test fun refusedUntilTheRealNameCheckThenTheCodeSetsTheNewPassword() {
        val old = backend.signIn("reader@example.com")
        val a = Robolectric.buildActivity(ChgPassActivity::class.java).setup().get()
        // The status line is filled by a request, so the test waits for it.
        assertTrue(Host.until { a.text(R.id.tv_verify) == "实名状态：未实名（评论需实名后可发言）" })
        assertFalse(a.findViewById<Button>(R.id.btn_send).isEnabled)
        a.tap(R.id.btn_submit)
        assertEquals("请先完成实名验证", toast())

        a.tap(R.id.btn_verify_go)
        val i = awaitStarted()
        assertTrue(i.getBooleanExtra("silent", false))
        val v = open<VerifyActivity>(i)
        // A lowercase x at the end passes, because VerifyActivity uppercases the number before its
        // regex check.
        v.type(R.id.et_real_name, "张三"); v.type(R.id.et_id_no, "11010519491231002x"); v.tap(R.id.btn_submit)
        assertTrue(Host.until { v.isFinishing })
        // The silent extra suppresses VerifyActivity's own success toast.
        assertNotEquals("实名验证已通过", toast())
        // Robolectric does not return results between activities by itself, so receiveResult hands
        // RESULT_OK to the waiting screen. That screen then shows the masked verified name.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null)
        assertTrue(Host.until { a.text(R.id.tv_verify) == "实名已通过：张*" })
        assertEquals("绑定邮箱（re***@example.com）", a.findViewById<android.widget.EditText>(R.id.et_email).hint.toString())

        // An address other than the account's bound email is refused before any code is sent.
        a.type(R.id.et_email, "other@example.com"); a.tap(R.id.btn_send)
        awaitToast("请填写账号绑定的邮箱")
        a.type(R.id.et_email, "reader@example.com"); a.tap(R.id.btn_send)
        awaitToast("验证码已发送，请查收邮件")
        a.type(R.id.et_code, backend.code("reader@example.com"))
        a.type(R.id.et_pass, "changed2026"); a.type(R.id.et_pass2, "changed2026"); a.tap(R.id.btn_submit)
        awaitToast("密码已修改，请用新密码重新登录")
        assertTrue(a.isFinishing)
        assertEquals("changed2026", backend.account("reader@example.com")!!.pass)
        assertNotEquals(old, Prefs.token(app))
    }
}
