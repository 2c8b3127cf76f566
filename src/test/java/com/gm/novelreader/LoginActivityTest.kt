/*
 * Covers LoginActivity's modes: password sign-in with an emailed second factor on an untrusted
 * device, sign-in by emailed code, registration, password reset, local form refusals, a wrong
 * password and a banned account. Each success is judged by the ShelfActivity intent the screen
 * starts and by what Prefs or the test backend then hold. emailCode is the shared step: it
 * requests a code and types the one read back from the backend's outbox.
 */
package com.gm.novelreader

import android.view.View
import android.widget.CheckBox
import com.gm.novelreader.stub.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginActivityTest : AppTest() {
    /**
     * Sending a code is refused until this box is checked, as formRefusalsComeBeforeAnyRequest
     * shows, so helpers tick it before sending.
     */
    private fun LoginActivity.agree() { findViewById<CheckBox>(R.id.cb_agree).isChecked = true }

    /** Asks for an email code from the screen and types the code that the stand-in "sent". */
    private fun LoginActivity.emailCode(email: String) {
        type(R.id.et_email, email); agree(); tap(R.id.btn_send)
        awaitToast("验证码已发送，请查收邮件")
        type(R.id.et_code, backend.code(email))
    }

    @Test fun passwordSignInFromANewDeviceNeedsTheEmailedSecondFactorOnce() {
        val a = open<LoginActivity>()
        a.type(R.id.et_email, "reader@example.com"); a.type(R.id.et_pass, "reader1234"); a.tap(R.id.btn_submit)
        // The device is not trusted yet, so the backend mails a login2fa code and the screen
        // reveals the second-factor card instead of signing in.
        assertTrue(Host.until { backend.outbox.any { "scene=login2fa" in it } })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.card_2fa).visibility)
        a.type(R.id.et_2fa_code, backend.code("reader@example.com")); a.tap(R.id.btn_submit)
        assertTrue(awaitStarted().isFor(ShelfActivity::class.java))
        // The stored name is the masked form of the email.
        assertEquals("re***@example.com", Prefs.name(app))
        assertEquals("/img/avatar.png", Prefs.avatar(app))

        // Dropping the token signs the app out but leaves the device trusted on the backend, so
        // the second password sign-in needs no code.
        Prefs.saveToken(app, null)
        val again = open<LoginActivity>()   // the device is trusted now
        again.type(R.id.et_email, "reader@example.com"); again.type(R.id.et_pass, "reader1234"); again.tap(R.id.btn_submit)
        assertTrue(awaitStarted().isFor(ShelfActivity::class.java))
        assertTrue(Prefs.hasToken(app))
    }

    @Test fun signInByEmailedCode() {
        val a = open<LoginActivity>()
        a.tap(R.id.tab_code)
        a.emailCode("tester@example.com"); a.tap(R.id.btn_submit)
        assertTrue(awaitStarted().isFor(ShelfActivity::class.java))
        // Code sign-in for the tester account stores the tester flag as 1.
        assertEquals(1, Prefs.tester(app))
    }

    @Test fun registrationSignsTheNewAccountIn() {
        val a = open<LoginActivity>()
        // btn_switch moves the form to registration, where the code is followed by the two
        // password fields.
        a.tap(R.id.btn_switch)
        a.emailCode("newcomer@example.com")
        a.type(R.id.et_pass, "newpass123"); a.type(R.id.et_pass2, "newpass123"); a.tap(R.id.btn_submit)
        assertTrue(awaitStarted().isFor(ShelfActivity::class.java))
        assertNotNull(backend.account("newcomer@example.com"))

        val b = open<LoginActivity>()
        b.tap(R.id.btn_switch); b.type(R.id.et_email, "reader@example.com"); b.agree(); b.tap(R.id.btn_send)
        // Asking for a registration code for an already registered email switches the form back to
        // sign-in, which the submit label shows.
        awaitToast("该邮箱已注册，正在切换到登录")
        assertEquals("登录", b.text(R.id.btn_submit))
    }

    @Test fun passwordResetSetsTheNewPasswordAndSignsIn() {
        val a = open<LoginActivity>()
        a.tap(R.id.tv_forgot)
        a.emailCode("reader@example.com")
        a.type(R.id.et_pass, "fresh2026x"); a.type(R.id.et_pass2, "fresh2026x"); a.tap(R.id.btn_submit)
        assertTrue(awaitStarted().isFor(ShelfActivity::class.java))
        assertEquals("fresh2026x", backend.account("reader@example.com")!!.pass)
    }

    /**
     * Checks each local refusal in turn: a malformed email, a refused-domain dialog for two
     * addresses, the unchecked agreement, and a code shorter than six digits. In registration it
     * then checks a password without digits, a mismatched confirmation and the agreement again.
     * The empty outbox proves none of these reached the backend.
     */
    @Test fun formRefusalsComeBeforeAnyRequest() {
        val a = open<LoginActivity>()
        a.tap(R.id.tab_code)
        a.type(R.id.et_email, "not-an-email"); a.tap(R.id.btn_send)
        assertEquals("邮箱格式不正确", toast())
        for (mail in listOf("someone@gmail.com", "someone@icloud.com")) {
            a.type(R.id.et_email, mail); a.tap(R.id.btn_send)
            // Each refused domain opens a titled dialog rather than a toast. The dialog is
            // dismissed so that the next address gets a fresh one.
            assertEquals("邮箱不支持", shadowOf(Host.dialog()!!).title); Host.dialog()!!.dismiss()
        }
        a.type(R.id.et_email, "reader@example.com"); a.tap(R.id.btn_send)
        assertEquals("请先阅读并勾选同意三份协议", toast())
        a.type(R.id.et_code, "123"); a.tap(R.id.btn_submit)
        assertEquals("请输入 6 位验证码", toast())

        a.tap(R.id.btn_switch)
        a.type(R.id.et_code, "123456")
        // Eight letters and no digit break the rule that a password holds letters and digits
        // together.
        a.type(R.id.et_pass, "abcdefgh"); a.tap(R.id.btn_submit)
        assertEquals("密码需 8-32 位，且同时包含字母和数字", toast())
        // The confirmation has one extra character, so the lengths and values differ.
        a.type(R.id.et_pass, "abcd1234"); a.type(R.id.et_pass2, "abcd12345"); a.tap(R.id.btn_submit)
        assertEquals("两次输入的密码不一致", toast())
        a.type(R.id.et_pass2, "abcd1234"); a.tap(R.id.btn_submit)
        assertEquals("请先阅读并勾选同意三份协议", toast())
        assertTrue(backend.outbox.isEmpty())
    }

    @Test fun wrongPasswordLeadsToResetAndABanShowsItsDialogWithAppeal() {
        val a = open<LoginActivity>()
        a.type(R.id.et_email, "reader@example.com"); a.type(R.id.et_pass, "wrong1234"); a.tap(R.id.btn_submit)
        awaitToast("邮箱或密码错误")
        // After a wrong password the submit button switches to reset-and-sign-in and the password
        // field is cleared.
        assertEquals("重置密码并登录", a.text(R.id.btn_submit))
        assertEquals("", a.text(R.id.et_pass))

        a.tap(R.id.btn_switch)
        a.type(R.id.et_email, "paused@example.com"); a.type(R.id.et_pass, "paused1234"); a.tap(R.id.btn_submit)
        val d = awaitDialog("账号封禁")
        val msg = shadowOf(d).message.toString()
        // Only the start and end of the message are matched, because the remaining time in between
        // depends on the clock.
        assertTrue(msg, msg.startsWith("您的账号已被限制使用。\n\n封禁至：2099-01-01 08:00（剩余 "))
        assertTrue(msg, msg.contains("\n封禁原因：多次发布广告导流\n\n封禁期间无法登录和使用，到期后自动解除。"))
        d.press()
        // The ban dialog's positive button opens the appeal screen, and no token has been stored.
        assertTrue(awaitStarted().isFor(AppealsActivity::class.java))
        assertTrue(!Prefs.hasToken(app))
    }
}
