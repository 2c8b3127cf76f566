/*
 * Checks the membership screen against the test backend. The status, two plans and one order are
 * drawn as nested layouts, and buying is refused because payment is off. Redeeming a card key by a
 * direct call then makes a freshly opened screen show an active membership with an expiry line.
 * The second test checks PayActivity's fixed payment-off state.
 */
package com.gm.novelreader

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.gm.novelreader.stub.Backend
import com.gm.novelreader.stub.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MemberActivityTest : AppTest() {
    /**
     * Flattens nested LinearLayouts depth-first into their TextViews' texts, in order, and skips
     * other views, so a whole plan card compares as one list.
     */
    private fun LinearLayout.texts(): List<String> = (0 until childCount).flatMap { i ->
        when (val v = getChildAt(i)) { is LinearLayout -> v.texts(); is TextView -> listOf(v.text.toString()); else -> emptyList() }
    }

    @Test fun statusPlansAndOrdersShowAndBuyingSaysPaymentIsOff() {
        val token = backend.signIn("reader@example.com")
        val a = open<MemberActivity>()
        val plans = a.findViewById<LinearLayout>(R.id.box_plans)
        val orders = a.findViewById<LinearLayout>(R.id.box_orders)
        // The three parts arrive from requests, so the test waits for the plan count, the order
        // count and a non-empty status together.
        assertTrue(Host.until { plans.childCount == 2 && orders.childCount == 1 && a.text(R.id.tv_member_state).isNotEmpty() })
        assertEquals("非会员", a.text(R.id.tv_member_state))
        assertEquals(listOf("月卡会员", "促销", "¥9.9 / 30 天  （原价 ¥15）  · 限购一份", "支付已关闭 · 请用卡密充值",
            "年卡会员", "¥98 / 365 天", "支付已关闭 · 请用卡密充值"), plans.texts())
        assertEquals(listOf("¥9.9 · 30天 · 已支付\n订单号 GM20261101000001\n2026-11-01T20:15"), orders.texts())
        (plans.getChildAt(0) as LinearLayout).getChildAt(2).performClick()
        assertEquals("支付功能已关闭，会员请使用卡密充值", toast())

        // The redemption goes straight to the backend with the token, so a new MemberActivity is
        // opened to read the changed state.
        call("POST", "/api/cards/redeem", Backend.obj("card_key" to "光原GMMEMB30DAYS000001"), token)
        val b = open<MemberActivity>()
        assertTrue(Host.until { b.text(R.id.tv_member_state) == "会员生效中" })
        // The expiry time depends on the clock, so only its format and source suffix are matched.
        assertTrue(b.text(R.id.tv_member_expire).matches(Regex("到期时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d · 卡密会员")))
    }

    @Test fun thePayScreenSaysPaymentIsOff() {
        val a = open<PayActivity>(Intent(app, PayActivity::class.java).putExtra("scope_name", "第二卷 远航"))
        assertEquals("第二卷 远航", a.text(R.id.tv_scope))
        assertEquals("支付功能已关闭，内容解锁请使用卡密充值", a.text(R.id.tv_state))
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_sync).visibility)
        a.tap(R.id.btn_pay)
        assertEquals("支付功能已关闭，内容解锁请使用卡密充值", toast())
    }
}
