/*
 * Drives the sign-in screen for email accounts: password login, emailed-code login, registration
 * and password reset, plus an emailed second factor when a password login comes from a new device.
 * The current Mode and the codeLogin flag decide which inputs applyMode shows, which scene
 * sendCode requests a code for, and which request submit sends. Each request goes through Api.post
 * with a loading dialog that its callback dismisses. Every success path ends in onLoginOk, which
 * stores the returned token and profile in Prefs and replaces the task with the shelf screen. The
 * 2FA card, challengeId and email2fa travel together: show2fa sets them, hide2fa clears them, and
 * submit routes to doVerify2fa while they are set.
 */
package com.gm.novelreader

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonObject

/** 登录/注册/忘记密码 — 对应 auds 接口 */
class LoginActivity : BaseActivity() {

    // 主线程 Handler，驱动发码倒计时
    private val main = Handler(Looper.getMainLooper())

    /**
     * These views are bound in onCreate before any listener is registered, so every handler can
     * use them directly.
     */
    private lateinit var etEmail: EditText
    private lateinit var etCode: EditText
    internal lateinit var etPass: EditText
    private lateinit var etPass2: EditText
    private lateinit var btnSend: Button
    private lateinit var btnSubmit: Button
    private lateinit var btnSwitch: TextView
    private lateinit var tvForgot: TextView
    private lateinit var tvSub: TextView
    private lateinit var tvPassTip: TextView
    private lateinit var tabPass: TextView
    private lateinit var tabCode: TextView
    private lateinit var rowCode: LinearLayout
    private lateinit var boxAgree: LinearLayout
    private lateinit var cbAgree: CheckBox

    // 新设备 2FA 验证
    private lateinit var card2fa: LinearLayout
    /**
     * tv2faHint, et2faCode, btn2faSend and cbTrust sit inside card2fa and only matter while that
     * card is visible.
     */
    private lateinit var tv2faHint: TextView
    private lateinit var et2faCode: EditText
    private lateinit var btn2faSend: Button
    private lateinit var cbTrust: CheckBox
    /**
     * Email the pending 2FA challenge belongs to. show2fa sets it and hide2fa blanks it. It is
     * both the code recipient and the fallback display name after verification.
     */
    internal var email2fa = ""

    /**
     * SIGN covers both password and code login, told apart by codeLogin. JOIN registers a new
     * account, and RESET sets a new password.
     */
    internal enum class Mode { SIGN, JOIN, RESET }
    private var mode = Mode.SIGN
    /**
     * Keeps its value when mode changes, so returning to SIGN through btnSwitch restores whichever
     * tab was last chosen.
     */
    private var codeLogin = false
    /**
     * Seconds left before another code may be requested. sendCode and send2faCode both refuse to
     * send while it is above zero, so the two flows share one throttle.
     */
    private var countdown = 0
    /**
     * Only one ticker should be posted at a time. startCountdown removes the old one first;
     * otherwise two runnables would decrement countdown together and it would run twice as fast.
     */
    private var ticker: Runnable? = null

    // 谷歌邮箱/苹果邮箱拦截时的提示
    private val MAIL_BAN_TIP = "国内暂时不支持谷歌邮箱；苹果邮箱目前没有开放海外版本，暂时不支持"

    // ============ 生命周期 ============
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        etEmail = findViewById(R.id.et_email)
        etCode = findViewById(R.id.et_code)
        etPass = findViewById(R.id.et_pass)
        etPass2 = findViewById(R.id.et_pass2)
        btnSend = findViewById(R.id.btn_send)
        btnSubmit = findViewById(R.id.btn_submit)
        btnSwitch = findViewById(R.id.btn_switch)
        tvForgot = findViewById(R.id.tv_forgot)
        tvSub = findViewById(R.id.tv_sub)
        tvPassTip = findViewById(R.id.tv_pass_tip)
        tabPass = findViewById(R.id.tab_pass)
        tabCode = findViewById(R.id.tab_code)
        rowCode = findViewById(R.id.row_code)
        boxAgree = findViewById(R.id.box_agree)
        cbAgree = findViewById(R.id.cb_agree)
        card2fa = findViewById(R.id.card_2fa)
        tv2faHint = findViewById(R.id.tv_2fa_hint)
        et2faCode = findViewById(R.id.et_2fa_code)
        btn2faSend = findViewById(R.id.btn_2fa_send)
        cbTrust = findViewById(R.id.cb_trust)

        bindAgreementText()

        btnSend.setOnClickListener { sendCode() }
        btnSubmit.setOnClickListener { submit() }
        btnSwitch.setOnClickListener { switchMode() }
        tvForgot.setOnClickListener { setMode(Mode.RESET) }
        btn2faSend.setOnClickListener { send2faCode() }
        // Leaving JOIN or RESET goes through setMode, which already re-renders. The tab flag is
        // then set and applyMode runs again so the tab colours and fields match the chosen tab.
        tabPass.setOnClickListener {
            if (mode != Mode.SIGN) setMode(Mode.SIGN)
            codeLogin = false; applyMode()
        }
        tabCode.setOnClickListener {
            if (mode != Mode.SIGN) setMode(Mode.SIGN)
            codeLogin = true; applyMode()
        }

        // Initial render uses the field defaults, which give SIGN with password login.
        applyMode()
    }

    /**
     * Removing the pending tick keeps the countdown runnable from touching btnSend after the
     * activity is gone.
     */
    override fun onDestroy() { ticker?.let { main.removeCallbacks(it) }; super.onDestroy() }

    // ============ 协议 ============
    // 三个协议各自独占一段可点击范围，点哪个进哪个。
    private fun bindAgreementText() {
        val tv = findViewById<TextView>(R.id.tv_agree)
        val text = "我已阅读并同意《用户协议》《隐私政策》《免责声明》"
        val span = SpannableString(text)

        // 精确绑定每个关键字的范围，找不到则跳过。
        fun link(key: String, slug: String) {
            // indexOf finds only the first occurrence. A key missing from the text leaves that
            // part plain instead of passing a negative index to setSpan.
            val idx = text.indexOf(key)
            if (idx < 0) return
            span.setSpan(object : ClickableSpan() {
                override fun onClick(w: View) = AgreementActivity.open(this@LoginActivity, slug)
            }, idx, idx + key.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        link("《用户协议》", AgreementActivity.TYPE_AGREEMENT)
        link("《隐私政策》", AgreementActivity.TYPE_PRIVACY)
        link("《免责声明》", AgreementActivity.TYPE_DISCLAIMER)

        tv.text = span
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod. A
        // highlight colour of 0 is fully transparent, so a tapped link is not tinted.
        tv.movementMethod = LinkMovementMethod.getInstance()
        tv.highlightColor = 0
    }

    internal fun setMode(m: Mode) { mode = m; applyMode() }
    private fun switchMode() {
        mode = if (mode == Mode.SIGN) Mode.JOIN else Mode.SIGN
        applyMode()
    }

    /**
     * Re-renders the whole form from mode and codeLogin. hide2fa runs first in every state except
     * password SIGN; it makes the password field visible and sets the submit text to 登录, which the
     * branches below then override. JOIN and RESET never set etPass visibility themselves and rely
     * on that reset.
     */
    private fun applyMode() {
        // 仅密码登录态可以有 2FA；其它态隐藏
        if (mode != Mode.SIGN || codeLogin) hide2fa()
        when (mode) {
            Mode.SIGN -> {
                etPass2.visibility = View.GONE
                // The agreement box appears in SIGN only for code login, because sendCode and the
                // code-login branch of submit require the checkbox while password login never
                // reads it.
                boxAgree.visibility = if (codeLogin) View.VISIBLE else View.GONE
                if (codeLogin) {
                    rowCode.visibility = View.VISIBLE
                    tvPassTip.visibility = View.GONE
                    etPass.visibility = View.GONE
                    tvForgot.visibility = View.VISIBLE
                    btnSubmit.text = "验证码登录"
                    tvSub.text = "邮箱 + 验证码登录，无需密码"
                } else {
                    rowCode.visibility = View.GONE
                    tvPassTip.visibility = View.VISIBLE
                    etPass.visibility = View.VISIBLE
                    tvForgot.visibility = View.VISIBLE
                    btnSubmit.text = "登录"
                    tvSub.text = "邮箱 + 密码登录，多设备同步已解锁内容"
                }
                btnSwitch.text = "还没有账号？立即注册"
                etPass.hint = "密码"
                // tabColor(1) resolves the accent colour for the selected tab and 0 the
                // secondary text colour. The bold typeface repeats the same choice.
                tabPass.setTextColor(tabColor(if (!codeLogin) 1 else 0))
                tabCode.setTextColor(tabColor(if (codeLogin) 1 else 0))
                tabPass.setTypeface(null, if (!codeLogin) Typeface.BOLD else Typeface.NORMAL)
                tabCode.setTypeface(null, if (codeLogin) Typeface.BOLD else Typeface.NORMAL)
            }
            Mode.JOIN -> {
                rowCode.visibility = View.VISIBLE
                etPass2.visibility = View.VISIBLE
                boxAgree.visibility = View.VISIBLE
                tvForgot.visibility = View.GONE
                btnSubmit.text = "注册并登录"
                btnSwitch.text = "已有账号？返回登录"
                tvSub.text = "注册新账号：验证邮箱 + 设置密码"
                // The hint states the rule that passOk enforces at submit.
                etPass.hint = "设置密码（8-32 位，含字母和数字）"
            }
            Mode.RESET -> {
                rowCode.visibility = View.VISIBLE
                etPass2.visibility = View.VISIBLE
                boxAgree.visibility = View.VISIBLE
                tvForgot.visibility = View.GONE
                btnSubmit.text = "重置密码并登录"
                btnSwitch.text = "返回登录"
                tvSub.text = "重置密码：验证邮箱后设置新密码"
                etPass.hint = "新密码（8-32 位，含字母和数字）"
            }
        }
    }

    // ============ 校验 ============
    private fun emailOk(e: String) =
        Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$").matches(e)

    /**
     * Resolves the theme attribute with references followed, so tv.data holds the final colour
     * integer. Any value other than 1 picks textSub.
     */
    private fun tabColor(which: Int): Int {
        val attrId = if (which == 1) R.attr.accent else R.attr.textSub
        val tv = TypedValue(); theme.resolveAttribute(attrId, tv, true); return tv.data
    }
    /**
     * Examples: "abc12345" passes (8 characters, with letters and digits). "abcdefgh" fails for
     * lack of a digit, "abc 12345" fails on the space, and a 33-character password fails the
     * length range.
     */
    private fun passOk(p: String) =
        p.length in 8..32 && !p.any { it.isWhitespace() } &&
            p.any { it.isLetter() } && p.any { it.isDigit() }

    // ============ 发码 ============
    private fun sendCode() {
        if (countdown > 0) return
        val email = etEmail.text.toString().trim()
        if (!emailOk(email)) { Ui.toast(this, "邮箱格式不正确"); return }
        if (mailForbidden(email)) {
            Ui.alert(this, "邮箱不支持", MAIL_BAN_TIP); return
        }
        // Checks run in order (format, blocked domain, agreement), so each message names the first
        // problem found.
        if (!cbAgree.isChecked) { Ui.toast(this, "请先阅读并勾选同意三份协议"); return }
        val body = JsonObject().apply {
            addProperty("email", email)
            // The scene follows the screen. RESET asks for reset and code login asks for login.
            // Everything else, in practice JOIN, asks for register, because the code row is hidden
            // during password login.
            addProperty("scene", when {
                mode == Mode.RESET -> "reset"
                mode == Mode.SIGN && codeLogin -> "login"
                else -> "register"
            })
            addProperty("agree", true)
        }
        val pg = Ui.loading(this, "发送中…")
        Api.post(this, "/api/auds/email/code", body) { r ->
            pg.dismiss()
            when {
                // Success and 429 both start a 60-second lock. A 404 calls startCountdown(0),
                // which cancels any running tick and re-enables the button at once. A 409 means
                // the address already exists, so the screen moves to SIGN.
                r.ok -> { Ui.toast(this, "验证码已发送，请查收邮件"); startCountdown(60) }
                r.http == 503 -> Ui.toast(this, "邮件服务暂未开通，请联系作者")
                r.http == 404 -> { Ui.toast(this, "该邮箱未注册，请先注册"); startCountdown(0) }
                r.http == 429 -> { Ui.toast(this, "发送过于频繁，请稍后再试"); startCountdown(60) }
                r.http == 409 -> { Ui.toast(this, "该邮箱已注册，正在切换到登录"); setMode(Mode.SIGN) }
                else -> Ui.toast(this, r.errMsg)
            }
        }
    }

    /**
     * Trace for sec = 60: the first run is posted immediately, shows "60s 后重发" and lowers
     * countdown to 59, then reposts every second. The run that sees 0 re-enables the button about
     * 60 seconds later. With sec = 0, the first run restores the button immediately, which is how
     * callers cancel a countdown.
     */
    internal fun startCountdown(sec: Int) {
        countdown = sec
        ticker?.let { main.removeCallbacks(it) }
        val r = object : Runnable {
            override fun run() {
                if (countdown <= 0) { btnSend.isEnabled = true; btnSend.text = "获取验证码"; return }
                btnSend.isEnabled = false; btnSend.text = "${countdown}s 后重发"; countdown--
                main.postDelayed(this, 1000)
            }
        }
        ticker = r; main.post(r)
    }

    // ============ 提交 ============
    private fun submit() {
        // 2FA 验证走独立流程
        if (card2fa.visibility == View.VISIBLE && !challengeId.isNullOrBlank()) {
            // While a challenge is open, the submit button verifies the emailed code instead of
            // repeating the password login.
            doVerify2fa(); return
        }
        // Any leftover 2FA state is dropped before a fresh attempt.
        hide2fa()
        val email = etEmail.text.toString().trim()
        // Only emptiness is checked here; emailOk is applied only in sendCode.
        if (email.isEmpty()) { Ui.toast(this, if (mode == Mode.SIGN) "请输入账号" else "请输入邮箱"); return }

        when (mode) {
            Mode.SIGN -> if (codeLogin) {
                val code = etCode.text.toString().trim()
                if (code.length != 6) { Ui.toast(this, "请输入 6 位验证码"); return }
                if (!cbAgree.isChecked) { Ui.toast(this, "请先阅读并勾选同意三份协议"); return }
                doCodeLogin(email, code)
            } else {
                val p = etPass.text.toString()
                if (p.isEmpty()) { Ui.toast(this, "请输入密码"); return }
                doSign(email, p)
            }
            Mode.JOIN, Mode.RESET -> {
                val code = etCode.text.toString().trim()
                if (code.length != 6) { Ui.toast(this, "请输入 6 位验证码"); return }
                val p = etPass.text.toString()
                // Checks run in order (code length, password rules, match with the second field,
                // then agreement), so the first failure decides the message.
                if (!passOk(p)) { Ui.toast(this, "密码需 8-32 位，且同时包含字母和数字"); return }
                if (p != etPass2.text.toString()) { Ui.toast(this, "两次输入的密码不一致"); return }
                if (!cbAgree.isChecked) { Ui.toast(this, "请先阅读并勾选同意三份协议"); return }
                if (mode == Mode.JOIN) doJoin(email, code, p) else doReset(email, code, p)
            }
        }
    }

    /**
     * Sends the device hash with the password so the server can recognise the device. A 403 is
     * either a ban (errMsg containing 封禁, or a block object), shown by showBlocked, or another
     * refusal that switches to RESET and clears the password. A 409 opens the emailed 2FA.
     */
    private fun doSign(email: String, pass: String) {
        val body = JsonObject().apply {
            addProperty("email", email); addProperty("pass", pass)
            addProperty("device_id", DeviceId.hash(this@LoginActivity))
        }
        val pg = Ui.loading(this, "登录中…")
        Api.post(this, "/api/auds/sign", body) { r ->
            pg.dismiss()
            when {
                r.ok -> onLoginOk(r.json, email)
                r.http == 403 -> {
                    if (r.errMsg.contains("封禁") || r.json?.get("block")?.isJsonObject == true) {
                        showBlocked(r.json, r.errMsg)
                    } else {
                        Ui.toast(this, r.errMsg); setMode(Mode.RESET); etPass.setText("")
                    }
                }
                r.http == 409 -> {
                    // 新设备，进入邮件 2FA
                    val cid = r.json?.get("challenge_id")?.let { if (it.isJsonNull) null else it.asString }
                    // A missing or JSON-null challenge_id leaves nothing to verify against, so the
                    // user is sent back to log in again.
                    if (cid.isNullOrBlank()) {
                        Ui.toast(this, "验证已过期，请重新登录")
                    } else show2fa(cid, email)
                }
                else -> Ui.toast(this, r.errMsg)
            }
        }
    }

    // ============ 新设备邮件 2FA ============
    // 新设备登录时隐藏密码输入，只剩"发码/验证码/信任"，
    // 发码用 email + scene=login2fa + challenge_id。
    private var challengeId: String? = null
    /**
     * Stores the challenge with its email. submit needs both a visible card and a non-blank
     * challengeId to route to verification. The password input is hidden because the password step
     * has already passed.
     */
    internal fun show2fa(cid: String, email: String) {
        challengeId = cid
        email2fa = email
        card2fa.visibility = View.VISIBLE
        etPass.visibility = View.GONE
        tvPassTip.visibility = View.GONE
        tv2faHint.text = "这是新设备登录，已向绑定邮箱发送验证码"
        btnSubmit.text = "验证并登录"
        // 清掉倒计时后立即发码
        startCountdown(0)
        // startCountdown(0) just above zeroed countdown, so this immediate send is not blocked by
        // a throttle left over from sendCode.
        send2faCode()
    }

    /**
     * Called from applyMode, from submit and after 2FA failures. It clears the challenge and
     * restores the password form; applyMode overrides the 登录 text in other modes.
     */
    internal fun hide2fa() {
        challengeId = null; email2fa = ""
        card2fa.visibility = View.GONE
        et2faCode.setText("")
        etPass.visibility = View.VISIBLE; tvPassTip.visibility = View.VISIBLE
        btnSubmit.text = "登录"
    }

    private fun send2faCode() {
        if (countdown > 0) return
        val cid = challengeId; val email = email2fa
        // Both values come only from show2fa, so a blank one means no password login has produced
        // a challenge yet.
        if (cid.isNullOrBlank() || email.isBlank()) { Ui.toast(this, "请先输入密码"); return }
        val body = JsonObject().apply {
            addProperty("email", email); addProperty("scene", "login2fa")
            addProperty("challenge_id", cid); addProperty("agree", true)
        }
        val pg = Ui.loading(this, "发送中…")
        Api.post(this, "/api/auds/email/code", body) { r ->
            pg.dismiss()
            when {
                r.ok -> { Ui.toast(this, "验证码已发送，请查收邮件"); startCountdown(60) }
                // A 400 drops the challenge and returns to the password form. A 429 restarts the
                // 60-second lock, the same as in sendCode.
                r.http == 400 -> { Ui.toast(this, r.errMsg); hide2fa() }
                r.http == 429 -> { Ui.toast(this, "发送过于频繁，请稍后再试"); startCountdown(60) }
                else -> Ui.toast(this, r.errMsg)
            }
        }
    }

    /**
     * Sends the code with the trust choice and the device hash against the stored challenge. On
     * success, onLoginOk gets email2fa as the fallback display name. A 400 ends the challenge, the
     * same as in send2faCode.
     */
    private fun doVerify2fa() {
        val cid = challengeId; val code = et2faCode.text.toString().trim()
        if (cid.isNullOrBlank()) { Ui.toast(this, "请先输入密码"); return }
        if (code.length != 6) { Ui.toast(this, "请输入 6 位邮箱验证码"); return }
        val body = JsonObject().apply {
            addProperty("challenge_id", cid); addProperty("code", code)
            addProperty("trust", cbTrust.isChecked)
            addProperty("device_id", DeviceId.hash(this@LoginActivity))
        }
        val pg = Ui.loading(this, "验证中…")
        Api.post(this, "/api/auds/verify2fa", body) { r ->
            pg.dismiss()
            when {
                r.ok -> onLoginOk(r.json, email2fa)
                r.http == 400 -> { Ui.toast(this, r.errMsg); hide2fa() }
                else -> Ui.toast(this, r.errMsg)
            }
        }
    }

    // ============ 封禁弹窗 ============
    internal fun showBlocked(j: JsonObject?, fallback: String) {
        // block is used only when it is a JSON object; without one, the server message plus an
        // appeal hint is shown. Each field defaults when missing or JSON null (permanent false,
        // until and reason empty, remainSec 0) before Ui.blockMessage formats them.
        val blk = j?.get("block")?.let { if (it.isJsonObject) it.asJsonObject else null }
        val msg = if (blk == null) "$fallback\n\n如认为处理有误，可提交申诉，由官方复核。"
        else Ui.blockMessage(
            permanent = blk["permanent"]?.let { if (it.isJsonNull) null else it.asBoolean } ?: false,
            until = blk["until"]?.let { if (it.isJsonNull) null else it.asString } ?: "",
            remainSec = blk["remainSec"]?.let { if (it.isJsonNull) null else it.asLong } ?: 0L,
            reason = blk["reason"]?.let { if (it.isJsonNull) null else it.asString } ?: ""
        )
        // The dialog ignores back and outside taps, so only its two buttons close it. The appeal
        // button opens AppealsActivity and ignores any exception from startActivity.
        AlertDialog.Builder(this).setTitle("账号封禁").setMessage(msg).setCancelable(false)
            .setPositiveButton("账号申诉") {
                _, _ ->
                try { startActivity(Intent(this, AppealsActivity::class.java)) } catch (_: Exception) {}
            }
            .setNegativeButton("知道了", null).show()
    }

    // ============ 接口实现 ============
    private fun doCodeLogin(email: String, code: String) {
        val body = JsonObject().apply {
            addProperty("email", email); addProperty("code", code); addProperty("agree", true)
        }
        val pg = Ui.loading(this, "登录中…")
        Api.post(this, "/api/auds/codelogin", body) { r ->
            pg.dismiss()
            // Unlike doSign, the ban check here ignores the HTTP status. Any failure whose message
            // contains 封禁 or that carries a block object opens the ban dialog.
            when {
                r.ok -> onLoginOk(r.json, email)
                r.errMsg.contains("封禁") || r.json?.get("block")?.isJsonObject == true ->
                    showBlocked(r.json, r.errMsg)
                else -> Ui.toast(this, r.errMsg)
            }
        }
    }

    private fun doJoin(email: String, code: String, pass: String) {
        // 注册前再次拦截谷歌/苹果邮箱
        // Repeats the check from sendCode because the email field can be edited after a code was
        // sent. mailForbidden trims and lowercases on its own.
        if (mailForbidden(email)) {
            Ui.alert(this, "邮箱不支持", MAIL_BAN_TIP); return
        }
        val body = JsonObject().apply {
            addProperty("email", email); addProperty("code", code)
            addProperty("pass", pass); addProperty("agree", true)
        }
        val pg = Ui.loading(this, "注册中…")
        Api.post(this, "/api/auds/join", body) { r ->
            pg.dismiss()
            if (r.ok) onLoginOk(r.json, email)
            else if (r.http == 409) { Ui.toast(this, "该邮箱已注册，请直接登录"); setMode(Mode.SIGN) }
            else Ui.toast(this, r.errMsg)
        }
    }

    // 按域名判断是否为不支持的谷歌/苹果邮箱
    private fun mailForbidden(raw: String): Boolean {
        val d = raw.trim().lowercase()
        val at = d.lastIndexOf('@'); if (at < 0) return false
        val dom = d.substring(at + 1)
        return when (dom) {
            "gmail.com", "googlemail.com", // 谷歌邮箱
            "me.com", "mac.com", "icloud.com", // 苹果邮箱（含隐私/别名）
            "privaterelay.appleid.com" -> true
            else -> false
        }
    }

    private fun doReset(email: String, code: String, pass: String) {
        val body = JsonObject().apply {
            addProperty("email", email); addProperty("code", code)
            addProperty("pass", pass); addProperty("agree", true)
        }
        val pg = Ui.loading(this, "提交中…")
        Api.post(this, "/api/auds/pass", body) { r ->
            pg.dismiss()
            // A successful reset goes through onLoginOk, so the response must carry a token just
            // like a login response.
            if (r.ok) onLoginOk(r.json, email) else Ui.toast(this, r.errMsg)
        }
    }

    // ============ 登录成功 ============
    internal fun onLoginOk(json: JsonObject?, email: String) {
        val token = json?.get("token")?.let { if (it.isJsonNull) null else it.asString }
        // The token is mandatory. A missing body or a null or blank token stops here with a toast,
        // and nothing is saved.
        if (json == null || token.isNullOrBlank()) { Ui.toast(this, "响应异常，请稍后重试"); return }
        // The display name prefers the server's masked email and falls back to what the user
        // typed.
        val masked = json.get("email_masked")?.let { if (it.isJsonNull) null else it.asString } ?: email
        // official 可能是布尔或整数
        val official = try {
            // true gives 1, false gives 0, and a number such as 2 stays 2. A numeric string like
            // "1" is parsed by Gson to 1. Anything that cannot be read as a primitive int, such as
            // "yes" or an object, falls to 0 through the catch.
            val e = json.get("official")
            when {
                e == null || e.isJsonNull -> 0
                else -> { val p = e.asJsonPrimitive
                    if (p.isBoolean) (if (p.asBoolean) 1 else 0) else p.asInt }
            }
        } catch (ex: Exception) { 0 }
        // An absent or null is_tester counts as false and is stored as 0.
        val isTester = json.get("is_tester")?.let { if (it.isJsonNull) null else it.asBoolean } ?: false
        val avatar = json.get("avatar")?.let { if (it.isJsonNull) null else it.asString } ?: ""

        Prefs.saveToken(this, token)
        Prefs.saveName(this, masked)
        Prefs.saveOfficial(this, official)
        Prefs.saveTester(this, if (isTester) 1 else 0)
        // An empty avatar is never passed to Prefs, so this call does not write the stored avatar.
        if (avatar.isNotEmpty()) Prefs.saveAvatar(this, avatar)
        Prefs.saveVerify(this, null)
        ImgLoader.clearMem()
        Ui.toast(this, "登录成功")
        enterShelf()
    }

    private fun enterShelf() {
        val intent = Intent(this, ShelfActivity::class.java)
        // NEW_TASK with CLEAR_TASK drops every activity below the shelf, so back cannot return to
        // this screen. finish() also closes this instance.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent); finish()
    }
}
