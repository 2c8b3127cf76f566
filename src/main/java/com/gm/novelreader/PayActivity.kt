/*
 * Runs an unlock-payment screen for a scope passed in by intent. Creating a ticket on the server
 * returns a trade number, amount, state and cashier URL, and that URL is loaded in an embedded
 * WebView that replaces the layout. Pressing back out of the WebView restores the layout, rebinds
 * the views and syncs the ticket state. The ticket id in tid links creation to syncing, and a sync
 * that reports "paid" sets RESULT_OK. In onCreate the pay button only shows a tip and the sync
 * button is hidden.
 */
package com.gm.novelreader

import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import com.google.gson.JsonObject

/** 支付流程：创建订单 → 拉起收银台(payurl) → 同步查单 → 解锁状态。 */
class PayActivity : BaseActivity() {

    // 支付入口关闭开关及关闭时的提示文案
    companion object {
        private const val PAY_DISABLED = true
        private const val PAY_OFF_TIP = "支付功能已关闭，内容解锁请使用卡密充值"
    }

    /**
     * scopeType and scopeRef form the ticket request body. They default to "part" and 0 when the
     * intent extras are missing.
     */
    private var scopeType = "part"
    private var scopeRef = 0L
    private var scopeName = ""
    /**
     * A value of 0 means no ticket exists yet, and syncOrder refuses to run while tid is 0 or
     * less.
     */
    private var tid = 0L
    /**
     * Non-null only while the WebView is the content view, and onBackPressed uses this to choose
     * its path.
     */
    private var cashier: WebView? = null

    /**
     * These point into whichever layout is current, so they must be refreshed by bindViews after
     * every setContentView.
     */
    private lateinit var tvScope: TextView
    private lateinit var tvAmount: TextView
    private lateinit var tvTrade: TextView
    private lateinit var tvState: TextView
    private lateinit var btnPay: Button
    private lateinit var btnSync: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        Ui.bindBack(this)
        scopeType = intent.getStringExtra("scope_type") ?: "part"
        scopeRef = intent.getLongExtra("scope_ref", 0L)
        scopeName = intent.getStringExtra("scope_name") ?: ""

        tvScope = findViewById(R.id.tv_scope)
        tvAmount = findViewById(R.id.tv_amount)
        tvTrade = findViewById(R.id.tv_trade)
        tvState = findViewById(R.id.tv_state)
        btnPay = findViewById(R.id.btn_pay)
        btnSync = findViewById(R.id.btn_sync)

        tvScope.text = if (scopeName.isBlank()) "解锁内容" else scopeName
        tvAmount.text = "¥ --"
        tvState.text = "订单状态：待创建"

        // 支付已关闭：点击支付只提示，隐藏同步按钮
        btnPay.setOnClickListener { Ui.toast(this, PAY_OFF_TIP) }
        btnSync.setOnClickListener { syncOrder() }

        // Runs after the initial state text, so the tip replaces the "待创建" status.
        btnPay.text = "支付已关闭"
        btnSync.visibility = View.GONE
        tvState.text = PAY_OFF_TIP
    }

    private fun createOrder() {
        val body = JsonObject().apply {
            addProperty("scope_type", scopeType)
            addProperty("scope_ref", scopeRef)
        }
        val dlg = Ui.loading(this, "创建订单…")
        Api.post(this, "/api/tickets", body) { r ->
            dlg.dismiss()
            if (!r.ok) { Ui.handleErr(this, r); return@post }
            val j = r.json ?: return@post Ui.toast(this, "响应异常，请稍后重试")
            // Each field falls back when it is absent or JSON null. For example, a response
            // without tid leaves tid at 0, which later blocks sync.
            tid = j.get("tid")?.takeIf { !it.isJsonNull }?.asLong ?: 0L
            val tradeNo = j.get("trade_no")?.takeIf { !it.isJsonNull }?.asString ?: ""
            val amount = j.get("amount")?.takeIf { !it.isJsonNull }?.asString ?: "--"
            val ticketState = j.get("ticket_state")?.takeIf { !it.isJsonNull }?.asString ?: "pending"
            val payurl = j.get("payurl")?.takeIf { !it.isJsonNull }?.asString ?: ""
            // View updates are wrapped in runOnUiThread, so they reach the main thread whatever
            // thread the callback runs on.
            runOnUiThread {
                tvAmount.text = "¥ $amount"
                tvTrade.text = "订单号：$tradeNo"
                renderState(ticketState)
                // Once a ticket exists, the pay button is hidden and sync is shown in its place.
                btnPay.visibility = View.GONE
                btnSync.visibility = View.VISIBLE
            }
            // With a blank payurl the user stays on the order page and must sync by hand.
            if (payurl.isNotBlank()) openCashier(payurl)
        }
    }

    private fun syncOrder() {
        if (tid <= 0) { Ui.toast(this, "请先创建订单"); return }
        val dlg = Ui.loading(this, "同步支付状态…")
        Api.post(this, "/api/tickets/$tid/sync", null) { r ->
            dlg.dismiss()
            if (!r.ok) { Ui.handleErr(this, r); return@post }
            // A missing state becomes an empty string, which renderState shows as a bare "订单状态：".
            val state = r.json?.get("ticket_state")?.takeIf { !it.isJsonNull }?.asString ?: ""
            runOnUiThread { renderState(state) }
            if (state == "paid") {
                Ui.toast(this, "支付成功，已解锁")
                // Tells the caller the content is unlocked, while the activity itself stays open.
                setResult(RESULT_OK)
                // 不关闭页面
            }
        }
    }

    private fun renderState(s: String) {
        // Unknown states are shown as they arrive; for example, "refunded" becomes
        // "订单状态：refunded".
        tvState.text = when (s) {
            "pending" -> "订单状态：待支付"
            "paid" -> "订单状态：已支付 ✓ 已解锁"
            "failed" -> "订单状态：支付失败"
            "cancelled" -> "订单状态：已取消"
            "processing" -> "订单状态：处理中…请稍后再点一次查询"
            else -> "订单状态：$s"
        }
    }

    /** 内嵌 WebView 打开收银台，URL 跳转交给 Ui.handleScheme 处理。 */
    private fun openCashier(payurl: String) {
        val wv = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                // Both overloads send the URL to Ui.handleScheme. Its boolean result decides
                // whether the WebView loads the URL itself.
                override fun shouldOverrideUrlLoading(view: WebView, url: String) =
                    Ui.handleScheme(this@PayActivity, url)
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                    Ui.handleScheme(this@PayActivity, request.url.toString())
            }
        }
        cashier = wv
        // Replacing the content view detaches the order layout, so the view fields stay stale
        // until bindViews runs.
        setContentView(wv)
        wv.loadUrl(payurl)
        Ui.toast(this, "请在收银台完成支付，返回后自动确认")
    }

    override fun onBackPressed() {
        val wv = cashier
        // Back first walks the WebView history, and it leaves the cashier only when there is no
        // history left.
        if (wv != null && wv.canGoBack()) { wv.goBack(); return }
        if (wv != null) {
            // 收银台退出 → 回订单页做一次状态同步
            cashier = null
            // Restoring the layout creates fresh views, so bindViews must run before syncOrder
            // writes to tvState.
            setContentView(R.layout.activity_pay)
            Ui.bindBack(this)
            // 重新绑定视图引用
            bindViews()
            syncOrder()
            return
        }
        super.onBackPressed()
    }

    private fun bindViews() {
        tvScope = findViewById(R.id.tv_scope)
        tvAmount = findViewById(R.id.tv_amount)
        tvTrade = findViewById(R.id.tv_trade)
        tvState = findViewById(R.id.tv_state)
        btnPay = findViewById(R.id.btn_pay)
        btnSync = findViewById(R.id.btn_sync)
        // Only the scope text is restored here; amount and trade number keep the new layout's
        // contents.
        tvScope.text = if (scopeName.isBlank()) "解锁内容" else scopeName
        btnPay.setOnClickListener { createOrder() }
        btnSync.setOnClickListener { syncOrder() }
    }
}
