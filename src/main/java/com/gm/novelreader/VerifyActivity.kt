/*
 * Real-name verification with two factors, the real name and the 18-character ID card number.
 * The fields are checked locally, then posted to the backend, which decides. On success the state
 * is cached in Prefs, RESULT_OK is set and the screen closes; with the "silent" extra it closes
 * without a message of its own.
 */
package com.gm.novelreader

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.google.gson.JsonObject

/** 实名验证（身份证二要素）：POST /api/verify/submit */
class VerifyActivity : BaseActivity() {
    private lateinit var etName: EditText
    private lateinit var etIdNo: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify)
        Ui.bindBack(this)
        etName = findViewById(R.id.et_real_name)
        etIdNo = findViewById(R.id.et_id_no)
        findViewById<Button>(R.id.btn_submit).setOnClickListener { submit() }
    }

    private fun submit() {
        val name = etName.text.toString().trim()
        val idNo = etIdNo.text.toString().trim().uppercase()
        if (name.isEmpty() || idNo.isEmpty()) { Ui.toast(this, "请填写姓名和身份证号"); return }
        // 17 digits and a check character, a digit or X.
        if (!Regex("^\\d{17}[\\dX]$").matches(idNo)) { Ui.toast(this, "身份证号格式不正确"); return }
        val body = JsonObject().apply {
            addProperty("real_name", name); addProperty("id_no", idNo)
        }
        val dlg = Ui.loading(this, "验证中…")
        Api.post(this, "/api/verify/submit", body) { r ->
            dlg.dismiss()
            if (!r.ok) { Ui.handleErr(this, r); return@post }
            Prefs.saveVerify(this, r.json?.get("verify_state")?.takeUnless { it.isJsonNull }?.asString ?: "verified")
            if (!intent.getBooleanExtra("silent", false)) Ui.toast(this, "实名验证已通过")
            setResult(RESULT_OK)
            finish()
        }
    }
}
