/*
 * Shows a fixed sponsor link that the user can open in a browser, copy to the clipboard, or skip
 * past to RedeemActivity. All three actions read the same link field, so changing it changes the
 * shown text, the opened page and the copied text together.
 */
package com.gm.novelreader

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

/**
 * 赞助页面：显示赞助链接，可用浏览器打开或复制。
 * 底部「卡密兑换」入口跳转到兑换页面。
 */
class AfdianActivity : BaseActivity() {
    private var link = "https://sponsor.example/a/author"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_afdian)
        Ui.bindBack(this)
        // 显示赞助链接
        findViewById<TextView>(R.id.tv_link).text = link
        findViewById<Button>(R.id.btn_open).setOnClickListener {
            try {
                // If no installed app can handle the view intent, startActivity throws, and the
                // user is told to copy the link instead.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            } catch (e: Exception) { Ui.toast(this, "无法打开浏览器，请复制链接") }
        }
        findViewById<Button>(R.id.btn_copy).setOnClickListener {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("afdian", link))
            Ui.toast(this, "链接已复制")
        }
        findViewById<Button>(R.id.btn_redeem).setOnClickListener {
            startActivity(Intent(this, RedeemActivity::class.java))
        }
    }
}
