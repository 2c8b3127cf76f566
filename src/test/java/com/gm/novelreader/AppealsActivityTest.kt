/*
 * Drives the appeal form through its two local refusals in order: first a malformed email, then
 * empty content. A valid submission then closes the screen and leaves exactly one recorded appeal
 * on the test backend, holding the typed email and content.
 */
package com.gm.novelreader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppealsActivityTest : AppTest() {
    @Test fun aBannedOwnerSendsAnAppealThatTheBackendRecords() {
        val a = open<AppealsActivity>()
        a.type(R.id.et_email, "banned@"); a.tap(R.id.btn_submit)
        assertEquals("邮箱格式不正确", toast())
        a.type(R.id.et_email, "banned@example.com"); a.tap(R.id.btn_submit)
        assertEquals("请填写申诉内容", toast())
        a.type(R.id.et_content, "我没有刷评论，请复核"); a.tap(R.id.btn_submit)
        awaitToast("申诉已提交，官方复核后将通过邮件告知结果")
        assertTrue(a.isFinishing)
        assertEquals("banned@example.com", backend.appeals.single().get("email").asString)
        assertEquals("我没有刷评论，请复核", backend.appeals.single().get("content").asString)
    }
}
