/*
 * Checks card-key redemption. RedeemActivity normalises the typed key, posts it and reports the
 * result by toast, finishing with RESULT_OK only on success. AfdianActivity's buttons open its
 * link, copy it and lead on to redemption.
 */
package com.gm.novelreader

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RedeemActivityTest : AppTest() {
    private fun redeem(key: String): RedeemActivity =
        open<RedeemActivity>().apply { type(R.id.et_code, key); tap(R.id.btn_redeem) }

    @Test fun aPartKeyTypedLooselyUnlocksItsChapters() {
        backend.signIn("reader@example.com")
        // Spaces, dashes and full-width letters are stripped; the bare 16 characters get the prefix.
        val a = redeem("ＰＡＲＴ-12UN LOCK-0001")
        awaitToast("解锁成功：第二卷 远航")
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // The grant is held by the backend: chapter 121, fetched with the saved token, no longer
        // carries an err field.
        assertEquals(false, call("GET", "/api/chaps/121", token = Prefs.token(app)).has("err"))
    }

    @Test fun memberAndCoinKeysAndRefusals() {
        backend.signIn("reader@example.com")
        redeem("gm MEMB30DAYS000001"); awaitToast("会员开通成功，共 30 天")
        redeem("光原gmCOIN100000000001"); awaitToast("充值成功：光明币 +100")
        // This is the key redeemed on the line above, with its prefix in a different case, so it
        // is refused and the screen stays open.
        val used = redeem("光原GMCOIN100000000001"); awaitToast("卡密已被使用")
        assertTrue(!used.isFinishing)
        // A short key is refused before any request is made, so the toast is already there without
        // waiting.
        redeem("ABCD1234"); assertEquals("请输入完整卡密：光原GM + 16 位字母数字", toast())
    }

    @Test fun theSponsorPageOpensCopiesAndLeadsToRedemption() {
        val a = open<AfdianActivity>()
        a.tap(R.id.btn_open)
        val view = awaitStarted()
        assertEquals(Intent.ACTION_VIEW, view.action); assertEquals(a.text(R.id.tv_link), view.dataString)
        a.tap(R.id.btn_copy)
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(a.text(R.id.tv_link), cm.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("链接已复制", toast())
        a.tap(R.id.btn_redeem)
        assertTrue(awaitStarted().isFor(RedeemActivity::class.java))
    }
}
