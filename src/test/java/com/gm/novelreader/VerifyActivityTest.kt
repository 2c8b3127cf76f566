/*
 * Checks VerifyActivity's refusals. Empty fields and a malformed ID number are caught locally with
 * toasts. An 18-character number with a wrong check digit is refused by the backend, leaving the
 * screen open and no verify state saved.
 */
package com.gm.novelreader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class VerifyActivityTest : AppTest() {
    @Test fun malformedFieldsAreRefusedHereAndAWrongCheckDigitByTheBackend() {
        backend.signIn("reader@example.com")
        val v = open<VerifyActivity>()
        v.tap(R.id.btn_submit)
        assertEquals("请填写姓名和身份证号", toast())
        v.type(R.id.et_real_name, "张三"); v.type(R.id.et_id_no, "1101051949123100"); v.tap(R.id.btn_submit)
        assertEquals("身份证号格式不正确", toast())
        v.type(R.id.et_id_no, "110105194912310021"); v.tap(R.id.btn_submit)
        awaitToast("姓名或身份证号校验未通过")
        assertFalse(v.isFinishing)
        assertNull(Prefs.verify(app))
    }
}
