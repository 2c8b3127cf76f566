/*
 * Walks SplashActivity through its start-up checks against the backend. Each check ends in a
 * dialog or a started screen: version offer, forced update, paused downloads, maintenance, token
 * validity, account block and re-agreement to the documents. Tests seed verNotified or the
 * backend's app and account state to reach a given branch.
 */
package com.gm.novelreader

import android.content.DialogInterface.BUTTON_NEGATIVE
import com.gm.novelreader.stub.Host
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SplashActivityTest : AppTest() {
    /**
     * Moving the clock by ms fires any due timer, and the 300 ms until lets replies land, before
     * checking that nothing was started.
     */
    private fun noActivityFor(ms: Long) { Host.pass(ms); Host.until(300) { false }; assertNull(shadowOf(app).nextStartedActivity) }

    @Test fun softUpdateIsOfferedOncePerVersionThenLoginWithoutToken() {
        open<SplashActivity>()
        val offer = awaitDialog("发现新版本 2.1.0")
        noActivityFor(3000)   // the fallback timer waits for the user's choice
        offer.press(BUTTON_NEGATIVE)
        assertTrue(awaitStarted().isFor(LoginActivity::class.java))
        // Declining records the offered version, so the next launch goes straight to login.
        assertEquals("2.1.0", Prefs.verNotified(app))
        val again = open<SplashActivity>()
        assertTrue(awaitStarted().isFor(LoginActivity::class.java))
        assertTrue(again.isFinishing)
    }

    @Test fun forcedUpdateAndPausedDownloadsHoldTheStart() {
        // Raising min_code makes the update forced. Declining it finishes the splash without going
        // on.
        backend.app.addProperty("min_code", 100)
        val forced = open<SplashActivity>()
        awaitDialog("需要更新到 2.1.0").press(BUTTON_NEGATIVE)
        assertTrue(forced.isFinishing)
        noActivityFor(3000)

        // Paused downloads replace the update offer with their own dialog and also hold the start.
        backend.app.addProperty("download_paused", true)
        open<SplashActivity>()
        assertEquals("App 备案审核中，暂停下载\n\n当前版本暂无法更新，请备案完成后重试。",
            shadowOf(awaitDialog("App 备案审核中")).message.toString())
        noActivityFor(3000)
    }

    @Test fun maintenanceStopsEverything() {
        backend.maintain = true
        open<SplashActivity>()
        assertEquals("服务器维护中，请明天早上6点后再打开", shadowOf(awaitDialog("🛠️ 维护中")).message.toString())
        noActivityFor(3000)
    }

    @Test fun validTokenGoesToShelfAndRejectedOneToLogin() {
        // Marking 2.1.0 as already offered keeps the update dialog from coming before the token
        // check.
        Prefs.saveVerNotified(app, "2.1.0")
        backend.signIn("reader@example.com")
        open<SplashActivity>()
        assertTrue(awaitStarted().isFor(ShelfActivity::class.java))

        Prefs.saveToken(app, "stale")
        open<SplashActivity>()
        assertTrue(awaitStarted().isFor(LoginActivity::class.java))
        assertEquals("登录已过期，请重新登录", toast())
        assertFalse(Prefs.hasToken(app))
    }

    @Test fun blockedAccountGetsTheBanDialogLosesItsTokenAndMayAppeal() {
        Prefs.saveVerNotified(app, "2.1.0")
        backend.signIn("reader@example.com")
        backend.account("reader@example.com")!!.block = JsonObject().apply {
            addProperty("permanent", true); addProperty("reason", "恶意刷评论")
        }
        open<SplashActivity>()
        val d = awaitDialog("账号封禁")
        assertTrue(shadowOf(d).message.toString().startsWith("您的账号已被永久封禁"))
        // The token is cleared as soon as the ban dialog shows, before the user presses anything.
        assertFalse(Prefs.hasToken(app))
        d.press()
        // The latest start comes first: the appeal, then login behind it.
        assertTrue(awaitStarted().isFor(LoginActivity::class.java))
        assertTrue(awaitStarted().isFor(AppealsActivity::class.java))
    }

    @Test fun newerDocumentsMustBeAgreedAgain() {
        Prefs.saveVerNotified(app, "2.1.0")
        backend.signIn("oldterms@example.com")
        open<SplashActivity>()
        val agree = awaitDialog("协议已更新")
        noActivityFor(3000)
        agree.press()
        assertTrue(awaitStarted().isFor(ShelfActivity::class.java))
        // Agreeing posts the current documents version, which the backend stores on the account.
        assertEquals("3", backend.account("oldterms@example.com")!!.agreedVer)
    }
}
