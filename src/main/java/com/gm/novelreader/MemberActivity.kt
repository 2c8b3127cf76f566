/*
 * Shows the member's status, the plans on sale and past member orders, each fetched from its own
 * endpoint and drawn into views bound in onCreate. loadAll sends the three requests. Each callback
 * returns quietly on failure; otherwise it rebuilds its own section inside runOnUiThread. Buying
 * runs buyPlan, then createOrder, then either a cashier WebView or a transfer dialog, and both
 * paths end in syncOrder, which reloads everything on "paid". While the cashier is open it
 * replaces the whole content view, so onBackPressed must set the layout again and re-find the four
 * views before anything writes to them.
 */
package com.gm.novelreader

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonObject

class MemberActivity : BaseActivity() {

    companion object {
        // 支付开关：关闭时购买入口只提示卡密充值
        private const val PAY_OFF_TIP = "支付功能已关闭，会员请使用卡密充值"
        /**
         * While this is true, buyPlan returns after showing PAY_OFF_TIP, so createOrder and
         * everything after it run only when it is false.
         */
        private const val PAY_DISABLED = true
    }

    /**
     * These four are lateinit and are assigned again by bindMemberViews whenever the member layout
     * is set again; reading one before onCreate binds it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvMemberState: TextView
    private lateinit var tvMemberExpire: TextView
    private lateinit var boxPlans: LinearLayout
    private lateinit var boxOrders: LinearLayout

    /**
     * Non-null only while the cashier page replaces the layout; onBackPressed uses it to choose
     * between going back in the page, closing the cashier and leaving the activity.
     */
    private var cashier: WebView? = null
    /**
     * Order id handed to syncOrder when the cashier closes; it stays 0 until openCashier sets it,
     * and syncOrder rejects values of 0 or less.
     */
    private var cashierOid: Int = 0

    // ---------------- 入口 ----------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member)
        Ui.bindBack(this)
        tvMemberState = findViewById(R.id.tv_member_state)
        tvMemberExpire = findViewById(R.id.tv_member_expire)
        boxPlans = findViewById(R.id.box_plans)
        boxOrders = findViewById(R.id.box_orders)

        // Loading starts only after all four views are bound, because each callback writes into
        // them.
        loadAll()
    }

    /**
     * The three requests are independent, so their callbacks may finish in any order; each touches
     * only its own views.
     */
    fun loadAll() {
        loadStatus()
        loadPlans()
        loadOrders()
    }

    // ---------------- 字段兜底 ----------------

    fun JsonObject.str(k: String): String {
        // A missing key and a JSON null both give an empty string, so callers never see null.
        val v = get(k) ?: return ""
        return if (v.isJsonNull) "" else v.asString
    }

    fun JsonObject.num(k: String): Int {
        // Any conversion error also falls back to 0, as does a missing or null key: a value of
        // "12" gives 12, while "abc" gives 0.
        return try {
            val v = get(k) ?: return 0
            if (v.isJsonNull) return 0
            v.asInt
        } catch (_: Exception) { 0 }
    }

    /**
     * Same fallback as num, giving false for a missing, null or unconvertible value.
     */
    private fun JsonObject.bool(k: String): Boolean {
        return try {
            val v = get(k) ?: return false
            if (v.isJsonNull) return false
            v.asBoolean
        } catch (_: Exception) { false }
    }

    // ---------------- 会员状态 ----------------

    private fun loadStatus() {
        Api.get(this, "/api/member/status") { r ->
            if (!r.ok) return@get
            val o = r.json ?: return@get
            runOnUiThread {
                val member = o.bool("member")
                val expire = o.str("expires_at")
                val planName = o.str("plan_name")
                if (member) {
                    tvMemberState.text = "会员生效中"
                    // take(16) keeps at most 16 characters, which for a "yyyy-MM-dd HH:mm:ss"
                    // timestamp drops the seconds; the plan name follows " · " only when it is not
                    // blank.
                    tvMemberExpire.text = "到期时间：" + expire.take(16) +
                        if (planName.isNotBlank()) " · $planName" else ""
                } else {
                    tvMemberState.text = "非会员"
                    tvMemberExpire.text = "开通会员可享受专属权益"
                }
            }
        }
    }

    // ---------------- 套餐列表 ----------------

    private fun loadPlans() {
        Api.get(this, "/api/member/plans") { r ->
            if (!r.ok) return@get
            // If there is no JSON or no "list" array, it stops here and the old cards stay.
            val arr = r.json?.getAsJsonArray("list") ?: return@get
            runOnUiThread {
                // Clearing first means a reload replaces the cards instead of adding duplicates.
                boxPlans.removeAllViews()
                if (arr.size() == 0) {
                    val tv = TextView(this)
                    tv.text = "暂无上架套餐"
                    tv.textSize = 13f
                    tv.setTextColor(Ui.subColor(this))
                    boxPlans.addView(tv)
                    return@runOnUiThread
                }
                // Each element is read with asJsonObject, so the list is expected to hold objects
                // only.
                for (el in arr) {
                    val o = el.asJsonObject
                    val planId = o.num("plan_id")
                    val name = o.str("name")
                    val priceYuan = o.str("price_yuan")
                    val days = o.num("days")
                    val original = o.str("original_price")
                    val isPromo = o.bool("is_promo")
                    val limitOne = o.bool("limit_one")

                    val card = LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(Ui.dp(this@MemberActivity, 14), Ui.dp(this@MemberActivity, 12), Ui.dp(this@MemberActivity, 14), Ui.dp(this@MemberActivity, 12))
                        setBackgroundColor(Ui.cardBg(this@MemberActivity))
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { bottomMargin = Ui.dp(this@MemberActivity, 8) }
                    }
                    val nameLine = LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                    }
                    val tvName = TextView(this)
                    tvName.text = name
                    tvName.textSize = 15f
                    tvName.setTextColor(Ui.mainColor(this))
                    tvName.setTypeface(tvName.typeface, android.graphics.Typeface.BOLD)
                    // Width 0 with weight 1 lets the name take all the space left beside the
                    // optional promo badge.
                    nameLine.addView(tvName, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    if (isPromo) {
                        val tvPromo = TextView(this)
                        tvPromo.text = "促销"
                        tvPromo.textSize = 10f
                        tvPromo.setTextColor(Color.WHITE)
                        tvPromo.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2))
                        tvPromo.background = Ui.promoBg(this)
                        nameLine.addView(tvPromo)
                    }
                    card.addView(nameLine)

                    val priceLine = TextView(this)
                    val sb = StringBuilder()
                    sb.append("¥").append(priceYuan).append(" / ").append(days).append(" 天")
                    // The original price is shown only when present and textually different: price
                    // "9.9" with original "19.9" and 30 days gives "¥9.9 / 30 天  （原价 ¥19.9）".
                    if (original.isNotBlank() && original != priceYuan) {
                        sb.append("  （原价 ¥").append(original).append("）")
                    }
                    if (limitOne) sb.append("  · 限购一份")
                    priceLine.text = sb.toString()
                    priceLine.textSize = 13f
                    priceLine.setPadding(0, Ui.dp(this, 6), 0, 0)
                    priceLine.setTextColor(Ui.subColor(this))
                    card.addView(priceLine)

                    val desc = TextView(this)
                    desc.text = "支付已关闭 · 请用卡密充值"
                    desc.textSize = 13f
                    desc.setTextColor(Color.WHITE)
                    desc.gravity = Gravity.CENTER
                    desc.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8))
                    desc.background = Ui.primaryBg(this)
                    desc.isClickable = true
                    // The whole button passes the plan's id, name and price to buyPlan; while
                    // payment is switched off, that call only shows a toast.
                    desc.setOnClickListener {
                        buyPlan(planId, name, priceYuan)
                    }
                    desc.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = Ui.dp(this@MemberActivity, 10) }
                    card.addView(desc)

                    boxPlans.addView(card)
                }
            }
        }
    }

    private fun buyPlan(planId: Int, name: String, priceYuan: String) {
        // 支付关闭时只提示，不创建订单
        if (PAY_DISABLED) {
            Ui.toast(this, PAY_OFF_TIP)
            return
        }
        // An order request is sent only after the user confirms in this dialog.
        AlertDialog.Builder(this)
            .setTitle("确认购买")
            .setMessage("套餐：$name\n金额：¥$priceYuan")
            .setPositiveButton("确定") { _, _ ->
                createOrder(planId)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun createOrder(planId: Int) {
        val body = JsonObject().apply { addProperty("plan_id", planId) }
        // The loading dialog is dismissed first in the callback, whether the request succeeded or
        // not.
        val dialog = Ui.loading(this, "创建订单…")
        Api.post(this, "/api/member/buy", body) { r ->
            dialog.dismiss()
            if (!r.ok) { Ui.handleErr(this, r); return@post }
            val o = r.json
            if (o == null) { Ui.toast(this, "响应异常，请稍后重试"); return@post }
            val oid = o.num("oid")
            val tradeNo = o.str("trade_no")
            val amount = o.str("amount")
            val days = o.num("days")
            val payurl = o.str("payurl")
            // A non-blank payurl sends the user to the web cashier; otherwise a dialog asks them
            // to pay by transfer and then call syncOrder with oid.
            if (payurl.isNotBlank()) {
                // 打开收银台 WebView
                openCashier(payurl, oid)
                return@post
            }
            // Missing fields show as empty text or 0 days here, because of the str and num
            // fallbacks.
            runOnUiThread {
                AlertDialog.Builder(this)
                    .setTitle("会员订单已创建")
                    .setMessage("订单号：$tradeNo\n金额：¥$amount\n时长：$days 天\n\n请完成转账支付，完成后点击「我已完成支付」。")
                    .setPositiveButton("我已完成支付") { _, _ ->
                        syncOrder(oid)
                    }
                    .setNegativeButton("稍后再说", null)
                    .show()
            }
        }
    }

    fun openCashier(payurl: String, oid: Int) {
        // The cashier page gets JavaScript and DOM storage. Both overloads pass every navigation
        // URL to Ui.handleScheme: a false result lets the WebView load the URL itself, and a true
        // result means the navigation was taken over.
        val wv = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return Ui.handleScheme(this@MemberActivity, url)
                }
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    return Ui.handleScheme(this@MemberActivity, request.url.toString())
                }
            }
        }
        // Stored before the content is replaced, so onBackPressed treats any back press from now
        // on as a cashier back press.
        cashier = wv
        // This replaces the whole member layout, so the lateinit views point at detached views
        // until bindMemberViews runs.
        setContentView(wv)
        wv.loadUrl(payurl)
        Ui.toast(this, "请在收银台完成支付，返回后自动确认")
        wv.postDelayed({
            if (wv.canGoBack()) wv.goBack()
        }, 0L)
        wv.setOnKeyListener { _, _, _ -> false }
        // onBackPressed reads this id when the cashier closes, to sync that order.
        cashierOid = oid
    }

    override fun onBackPressed() {
        // 收银台 WebView 优先后退；canGoBack() 为 false 才关闭收银台
        val wv = cashier
        if (wv != null) {
            // Web history comes first: each back press goes one page back until the cashier has
            // none left.
            if (wv.canGoBack()) {
                wv.goBack()
                return
            }
            // 关闭收银台
            cashier = null
            // Setting the layout again creates new views, so the old references must be refreshed
            // before loadAll writes to them.
            setContentView(R.layout.activity_member)
            Ui.bindBack(this)
            // 重新绑定视图并同步订单
            bindMemberViews()
            // This runs alongside the loadAll in bindMemberViews; if the order turns out paid,
            // syncOrder reloads everything a second time.
            syncOrder(cashierOid)
            return
        }
        super.onBackPressed()
    }

    // ---------------- 会员订单 ----------------

    private fun loadOrders() {
        Api.get(this, "/api/member/orders") { r ->
            if (!r.ok) return@get
            val arr = r.json?.getAsJsonArray("list") ?: return@get
            runOnUiThread {
                boxOrders.removeAllViews()
                if (arr.size() == 0) {
                    val tv = TextView(this)
                    tv.text = "暂无会员订单"
                    tv.textSize = 13f
                    tv.setTextColor(Ui.subColor(this))
                    boxOrders.addView(tv)
                    return@runOnUiThread
                }
                for (el in arr) {
                    val o = el.asJsonObject
                    val state = o.str("ticket_state")
                    // An unknown state is shown as its raw string, which is empty if the key is
                    // missing.
                    val stateText = when (state) {
                        "paid" -> "已支付"
                        "pending" -> "待支付"
                        "processing" -> "处理中"
                        "failed" -> "失败"
                        else -> state
                    }
                    val tv = TextView(this)
                    // The first line holds amount, days and state, the second the trade number,
                    // and the third the creation time cut to 16 characters.
                    tv.text = "¥" + o.str("amount_yuan") + " · " + o.num("days") + "天 · " + stateText +
                        "\n订单号 " + o.str("trade_no") + "\n" + o.str("created_at").take(16)
                    tv.textSize = 12f
                    tv.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10))
                    tv.setBackgroundColor(Ui.cardBg(this))
                    tv.setTextColor(Ui.subColor(this))
                    tv.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = Ui.dp(this@MemberActivity, 8) }
                    boxOrders.addView(tv)
                }
            }
        }
    }

    // ---------------- 同步会员订单 ----------------

    fun syncOrder(oid: Int) {
        // Catches a 0 that comes from a missing oid through the num fallback, or from a cashier
        // closed before openCashier set the id.
        if (oid <= 0) {
            Ui.toast(this, "订单无效")
            return
        }
        val dialog = Ui.loading(this, "同步支付状态…")
        // The order id goes in the path and the body is null; the server's answer decides the
        // state.
        Api.post(this, "/api/member/buy/$oid/sync", null) { r ->
            dialog.dismiss()
            if (!r.ok) { Ui.handleErr(this, r); return@post }
            val o = r.json
            // Null JSON or a missing state gives "", which falls to the else branch and shows
            // "当前状态：" with nothing after it.
            val state = o?.str("ticket_state") ?: ""
            runOnUiThread {
                when (state) {
                    "paid" -> {
                        Ui.toast(this, "支付成功，会员已生效")
                        // Only the "paid" state refreshes status, plans and orders.
                        loadAll()
                    }
                    "processing" -> Ui.toast(this, "处理中…请稍后再点一次查询")
                    "failed" -> Ui.toast(this, "支付失败，请检查后重试")
                    else -> Ui.toast(this, "当前状态：$state")
                }
            }
        }
    }

    // ---------------- 返回主页面后重新绑定 ----------------

    private fun bindMemberViews() {
        // Ids are looked up in the current content view, so this must run after the member layout
        // has been set again.
        tvMemberState = findViewById(R.id.tv_member_state)
        tvMemberExpire = findViewById(R.id.tv_member_expire)
        boxPlans = findViewById(R.id.box_plans)
        boxOrders = findViewById(R.id.box_orders)
        // 恢复数据
        loadAll()
    }
}
