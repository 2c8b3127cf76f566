/*
 * Redeems a card key. onCreate binds the input field and the button. submit normalizes the typed
 * key, rejects anything shorter than 16 characters, and posts it as card_key to the redeem
 * endpoint while a loading dialog is shown. On success, the response type picks the toast text,
 * then the activity clears the field, sets RESULT_OK and finishes. On failure, the result goes to
 * Ui.handleErr and the screen stays open.
 */
package com.gm.novelreader

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.google.gson.JsonObject

/**
 * 卡密兑换入口。
 * 输入码 → POST /api/cards/redeem → 按返回的 type 提示并回传结果。
 */
class RedeemActivity : BaseActivity() {

    /**
     * Assigned in onCreate before the button gets its listener, so submit can always read it.
     */
    lateinit var etCode: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redeem)
        Ui.bindBack(this)
        etCode = findViewById(R.id.et_code)
        findViewById<Button>(R.id.btn_redeem).setOnClickListener { submit() }
    }

    /**
     * 标准化卡密：全角转半角，剥离空格/短横/零宽字符；
     * 16 位字母数字补 `光原GM` 前缀，18 位 GM 开头则去掉 GM 再补前缀，已带前缀则统一前缀写法。
     */
    private fun normalize(raw: String): String {
        // Full-width ASCII in U+FF01..U+FF5E shifts down by 0xFEE0 onto U+0021..U+007E, so U+FF21
        // becomes 'A'. The ideographic space becomes a plain space, which the following regex then
        // strips along with hyphens, underscores and middle dots.
        val halfWidth = buildString {
            for (ch in raw) {
                when {
                    ch.code in 0xFF01..0xFF5E -> append(ch - 0xFEE0)
                    ch.code == 0x3000 -> append(' ')
                    else -> append(ch)
                }
            }
        }.replace(Regex("[\\s\\-_·]+"), "")
            .replace(Regex("[\u200b-\u200f\ufeff]"), "")

        // A bare key such as 'ABCD-1234 efgh 5678' strips to 'ABCD1234efgh5678', which is 16
        // alphanumerics, so it gets the 4-character prefix and becomes 20 characters long.
        if (halfWidth.length == 16 && halfWidth.all { isAsciiAlnum(it) }) {
            return "光原GM$halfWidth"
        }
        if (halfWidth.length == 18 && halfWidth.startsWith("GM", ignoreCase = true) &&
            halfWidth.drop(2).all { isAsciiAlnum(it) }
        ) {
            return "光原GM" + halfWidth.drop(2)
        }
        // An already prefixed key in any letter case has its first 4 characters rewritten to the
        // canonical prefix, with the rest kept as typed. Anything else is returned only stripped.
        if (halfWidth.length > 4 && halfWidth.startsWith("光原GM", ignoreCase = true)) {
            return "光原GM" + halfWidth.substring(4)
        }
        return halfWidth
    }

    private fun isAsciiAlnum(c: Char): Boolean =
        c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9'

    private fun submit() {
        val code = normalize(etCode.text.toString())
        // Only a length floor is checked, so a 16+ character string that matched none of the
        // prefix rules is still sent.
        if (code.length < 16) {
            Ui.toast(this, "请输入完整卡密：光原GM + 16 位字母数字")
            return
        }

        val body = JsonObject().apply { addProperty("card_key", code) }
        val dlg = Ui.loading(this, "充值中…")
        // The dialog is dismissed at the top of the callback, so it closes on both outcomes.
        Api.post(this, "/api/cards/redeem", body) { r ->
            dlg.dismiss()
            if (r.ok) {
                val d = r.json
                // A missing key and a JSON null are treated alike, falling back to an empty string
                // or 0. An empty or unknown type lands in the unlock branch.
                val type = d?.get("type")?.takeUnless { it.isJsonNull }?.asString ?: ""
                val msg = when (type) {
                    "member" -> {
                        val days = d?.get("days")?.takeUnless { it.isJsonNull }?.asInt ?: 0
                        "会员开通成功，共 $days 天"
                    }
                    "coin" -> {
                        // The coin amount is nested as coins.coin, so a missing coins object also
                        // shows +0.
                        val coins = d?.get("coins")?.takeUnless { it.isJsonNull }?.asJsonObject
                        val n = coins?.get("coin")?.takeUnless { it.isJsonNull }?.asInt ?: 0
                        "充值成功：光明币 +$n"
                    }
                    else -> {
                        val name = d?.get("scope_name")?.takeUnless { it.isJsonNull }?.asString ?: ""
                        if (name.isNotBlank()) "解锁成功：$name" else "解锁成功"
                    }
                }
                // 成功：提示并回传结果
                Ui.toast(this, msg)
                etCode.setText("")
                // RESULT_OK is only set on success, letting the launching screen know the
                // redemption went through.
                setResult(RESULT_OK)
                finish()
            } else {
                Ui.handleErr(this, r)
            }
        }
    }
}
