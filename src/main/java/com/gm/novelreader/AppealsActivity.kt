/*
 * Account appeal for a blocked account. The user is signed out at that point, so the appeal names
 * the account by its email. The fields are checked locally, then posted to /api/appeals.
 */
package com.gm.novelreader

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.google.gson.JsonObject

/** 账号申诉：邮箱 + 申诉内容 → POST /api/appeals */
class AppealsActivity : BaseActivity() {
    private lateinit var etEmail: EditText
    private lateinit var etContent: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appeals)
        Ui.bindBack(this)
        etEmail = findViewById(R.id.et_email)
        etContent = findViewById(R.id.et_content)
        findViewById<Button>(R.id.btn_submit).setOnClickListener { submit() }
    }

    private fun submit() {
        val email = etEmail.text.toString().trim()
        val content = etContent.text.toString().trim()
        if (!Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$").matches(email)) {
            Ui.toast(this, "邮箱格式不正确"); return
        }
        if (content.isEmpty()) { Ui.toast(this, "请填写申诉内容"); return }
        val body = JsonObject().apply {
            addProperty("email", email); addProperty("content", content)
        }
        val dlg = Ui.loading(this, "提交中…")
        Api.post(this, "/api/appeals", body) { r ->
            dlg.dismiss()
            if (!r.ok) { Ui.handleErr(this, r); return@post }
            Ui.toast(this, "申诉已提交，官方复核后将通过邮件告知结果")
            finish()
        }
    }
}
