/*
 * Lets a signed-in user set a new password by proving control of an email address with a six-digit
 * code, without asking for the old password. Each onResume calls refreshState, which starts two
 * independent GETs. The verification-state reply goes through applyState, which sets `verified`
 * and turns the send and submit buttons on or off. The profile reply only changes the email hint.
 * sendCode posts a code request and starts a 60-second cooldown on the main-looper handler. submit
 * checks the fields locally, posts the change, and keeps any token returned. The `verified` and
 * `countdown` fields are read by both button paths and by the cooldown runnable.
 */
package com.gm.novelreader

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.JsonObject

/**
 * 修改密码（凭邮箱验证码，无需旧密码）。
 * 流程：实名状态 → （未实名→置灰并提示先去实名）→ 绑定邮箱 + 获取验证码 →
 *       验证码 + 新密码 → 提交 → 保存返回的新 token，提示重新登录。
 *
 * 后端接口：
 *   GET  /api/verify/state              实名状态（已实名显示名；未实名置灰）
 *   GET  /api/auds/me                   邮箱绑定状态（掩码）
 *   POST /api/auds/email/code           发送验证码（scene=changepass, agree=true）
 *   POST /api/auds/chgpass              提交（code 验证码6位, pass 新密码8-32字母+数字）
 * 去实名：未实名时把用户带到 VerifyActivity。
 */
class ChgPassActivity : BaseActivity() {

    private lateinit var tvVerify: TextView
    private lateinit var btnVerifyGo: TextView
    private lateinit var cardMail: LinearLayout
    private lateinit var cardPass: LinearLayout
    private lateinit var tvMailHint: TextView
    private lateinit var etEmail: EditText
    private lateinit var etCode: EditText
    private lateinit var etPass: EditText
    private lateinit var etPass2: EditText
    private lateinit var btnSend: Button
    private lateinit var btnSubmit: Button

    /**
     * Only applyState changes this. It starts false, so sending and submitting are refused until a
     * verification-state reply says exactly "verified".
     */
    private var verified = false
    /**
     * Seconds left in the resend cooldown. While it is above zero, sendCode returns at once and
     * applyState keeps the send button disabled.
     */
    private var countdown = 0
    /**
     * Holds the runnable that is running now, so a new countdown can remove the old one first.
     * Otherwise two runnables would tick down the same counter.
     */
    private var ticker: Runnable? = null
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chgpass)
        Ui.bindBack(this)

        tvVerify = findViewById(R.id.tv_verify)
        btnVerifyGo = findViewById(R.id.btn_verify_go)
        cardMail = findViewById(R.id.card_mail)
        cardPass = findViewById(R.id.card_pass)
        tvMailHint = findViewById(R.id.tv_mail_hint)
        etEmail = findViewById(R.id.et_email)
        etCode = findViewById(R.id.et_code)
        etPass = findViewById(R.id.et_pass)
        etPass2 = findViewById(R.id.et_pass2)
        btnSend = findViewById(R.id.btn_send)
        btnSubmit = findViewById(R.id.btn_submit)

        btnVerifyGo.setOnClickListener { goVerify() }
        btnSend.setOnClickListener { sendCode() }
        btnSubmit.setOnClickListener { submit() }
    }

    override fun onDestroy() { ticker?.let { main.removeCallbacks(it) }; super.onDestroy() }

    /** 回到本页（含从实名页返回）时刷新状态。 */
    override fun onResume() {
        super.onResume()
        refreshState()
    }

    /**
     * Opens LoginActivity and finishes this screen, so the user does not come back to a page that
     * has no token to call the API with.
     */
    private fun needLogin() {
        if (!Prefs.hasToken(this)) {
            Ui.toast(this, "请先登录")
            startActivity(Intent(this, LoginActivity::class.java)); finish()
        }
    }

    /** 拉实名状态（已实名显示名）+ 邮箱绑定状态（掩码显示在输入提示）。 */
    private fun refreshState() {
        // The token is checked on every resume; if it is missing, neither request is sent.
        if (!Prefs.hasToken(this)) { needLogin(); return }
        Api.get(this, "/api/verify/state") { r ->
            if (r.ok) {
                // A missing or JSON-null verify_state becomes "none". Any value other than exactly
                // "verified" takes the unverified branch, and the masked name is shown only in the
                // verified case.
                val vs = r.json?.get("verify_state")?.takeUnless { it.isJsonNull }?.asString ?: "none"
                val rn = r.json?.get("real_name_masked")?.takeUnless { it.isJsonNull }?.asString ?: ""
                applyState(vs == "verified", if (vs == "verified") rn else "")
            } else if (r.http == 401) Ui.toast(this, "登录已失效，请重新登录")
        }
        Api.get(this, "/api/auds/me") { r ->
            if (r.ok) {
                val masked = r.json?.get("email_masked")?.takeUnless { it.isJsonNull }?.asString ?: ""
                // An empty or missing mask leaves whatever hint the field already has.
                if (masked.isNotEmpty()) etEmail.hint = "绑定邮箱（$masked）"
            }
        }
    }

    /** 应用实名状态到 UI：未实名→ 实名区提示 + 验证码/新密码置灰。 */
    private fun applyState(ok: Boolean, rn: String) {
        verified = ok
        if (ok) {
            tvVerify.text = "实名已通过：$rn"
            tvVerify.setTextColor(Ui.accentColor(this))
            btnVerifyGo.visibility = View.GONE
            cardMail.visibility = View.VISIBLE
            cardPass.visibility = View.VISIBLE
            tvMailHint.text = "向账号绑定的邮箱发送验证码"
            // Returning to the screen in the middle of a cooldown does not re-enable sending
            // early.
            btnSend.isEnabled = countdown <= 0
            btnSubmit.isEnabled = true
        } else {
            tvVerify.text = "实名状态：未实名（评论需实名后可发言）"
            tvVerify.setTextColor(Ui.subColor(this))
            btnVerifyGo.visibility = View.VISIBLE
            cardMail.visibility = View.VISIBLE
            cardPass.visibility = View.VISIBLE
            tvMailHint.text = "需先完成实名验证，实名通过后才能发送邮箱验证码"
            btnSend.isEnabled = false
            btnSubmit.isEnabled = false
        }
    }

    /** 去实名：把用户带到 VerifyActivity（静默模式，返回后刷新本页）。 */
    private fun goVerify() {
        if (!Prefs.hasToken(this)) { needLogin(); return }
        val i = Intent(this, VerifyActivity::class.java)
        i.putExtra("silent", true)
        @Suppress("DEPRECATION")
        startActivityForResult(i, REQ_VERIFY)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is ignored; any return from the verification screen with this request code
        // starts a refresh.
        if (requestCode == REQ_VERIFY) refreshState() // 实名页回来即刷新
    }

    /** 发送验证码（scene=changepass）。需实名。 */
    private fun sendCode() {
        // The cooldown check comes first, so taps during the cooldown do nothing and show no
        // toast.
        if (countdown > 0) return
        if (!verified) { Ui.toast(this, "请先完成实名验证"); return }
        val email = etEmail.text.toString().trim()
        if (!emailOk(email)) { Ui.toast(this, "邮箱格式不正确"); return }
        val body = JsonObject().apply {
            addProperty("email", email)
            addProperty("scene", "changepass")
            addProperty("agree", true)
        }
        val dlg = Ui.loading(this, "发送中…")
        Api.post(this, "/api/auds/email/code", body) { r ->
            dlg.dismiss()
            if (r.ok) {
                Ui.toast(this, "验证码已发送，请查收邮件")
                startCountdown(60)
            } else when (r.http) {
                400 -> Ui.toast(this, r.errMsg)
                503 -> Ui.toast(this, "邮件服务暂未开通，请联系作者")
                // Rate-limit replies also start the 60-second cooldown, which blocks an immediate
                // retry.
                429 -> { Ui.toast(this, "发送过于频繁，请稍后再试"); startCountdown(60) }
                else -> Ui.handleErr(this, r)
            }
        }
    }

    private fun startCountdown(sec: Int) {
        countdown = sec
        // Removes any ticker still pending before the new one is posted.
        ticker?.let { main.removeCallbacks(it) }
        val t = object : Runnable {
            override fun run() {
                // Trace for startCountdown(60): the first run happens at once, shows "60s", and
                // leaves 59. Each later run follows one second after the previous one. The run
                // that shows "1s" leaves 0, and one second later this branch restores the label.
                // Once the cooldown ends, the button is enabled only if `verified` is still true.
                if (countdown <= 0) { btnSend.isEnabled = verified; btnSend.text = "获取验证码"; return }
                btnSend.isEnabled = false; btnSend.text = "${countdown}s 后重发"
                countdown--
                main.postDelayed(this, 1000L)
            }
        }
        ticker = t
        main.post(t)
    }

    /** 提交新密码（验证码 + 双次新密码）。 */
    private fun submit() {
        if (!verified) { Ui.toast(this, "请先完成实名验证"); return }
        val code = etCode.text.toString().trim()
        val pass = etPass.text.toString()
        val pass2 = etPass2.text.toString()
        // Only the trimmed length is checked; the code's characters are not checked to be digits.
        if (code.length != 6) { Ui.toast(this, "请输入 6 位邮箱验证码"); return }
        if (!passOk(pass)) { Ui.toast(this, "密码需 8-32 位，且同时包含字母和数字"); return }
        if (pass != pass2) { Ui.toast(this, "两次输入的密码不一致"); return }
        val body = JsonObject().apply {
            addProperty("code", code); addProperty("pass", pass)
        }
        val dlg = Ui.loading(this, "提交中…")
        Api.post(this, "/api/auds/chgpass", body) { r ->
            dlg.dismiss()
            if (r.ok) {
                // 响应带新 token 时保存，提示用新密码重登
                val newToken = r.json?.get("token")?.takeUnless { it.isJsonNull }?.asString
                // The token is saved only when the reply carries a non-null "token"; otherwise the
                // stored token stays as it was. The screen finishes either way.
                if (newToken != null) Prefs.saveToken(this, newToken)
                Ui.toast(this, "密码已修改，请用新密码重新登录")
                finish()
            } else when (r.http) {
                400 -> Ui.toast(this, r.errMsg)
                else -> Ui.handleErr(this, r)
            }
        }
    }

    // ---------------- 本地校验 ----------------

    private fun emailOk(e: String) =
        e.isNotEmpty() && Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(e)

    private fun passOk(p: String): Boolean {
        // Worked cases: "abcd1234" passes (8 characters, with a letter and a digit), "abcdefgh"
        // fails because it has no digit, and "abc 12345" fails because it contains whitespace.
        // isLetter and isDigit follow Unicode, so non-Latin letters and digits also count.
        if (p.length !in 8..32) return false
        if (p.any { it.isWhitespace() }) return false
        return p.any { it.isLetter() } && p.any { it.isDigit() }
    }

    companion object {
        /**
         * Request code that onActivityResult matches to recognise a return from VerifyActivity.
         */
        private const val REQ_VERIFY = 2001
    }
}
