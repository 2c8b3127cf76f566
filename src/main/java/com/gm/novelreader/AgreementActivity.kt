/*
 * Shows one of three documents in a WebView, chosen by a type string passed in the intent. open
 * starts the page with that extra, and onCreate reads it back, picks the title with titleOf and
 * loads HTML from the backend docs endpoint built on Api.baseUrl.
 */
package com.gm.novelreader

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

/**
 * 用户协议 / 隐私政策 / 免责声明  使用同一个页面，通过 Intent 参数 type 区分
 * 内容从服务端 /api/docs 加载（HTML）
 * Intent参数:  KEY_TYPE = AgreementActivity.TYPE_AGREEMENT / TYPE_PRIVACY / TYPE_DISCLAIMER
 */
class AgreementActivity : BaseActivity() {

    companion object {
        const val KEY_TYPE = "t"
        const val TYPE_AGREEMENT = "agreement"   // 用户协议
        const val TYPE_PRIVACY = "privacy"       // 隐私政策
        const val TYPE_DISCLAIMER = "disclaimer" // 免责声明

        fun open(ctx: Context, type: String) {
            ctx.startActivity(Intent(ctx, AgreementActivity::class.java).putExtra(KEY_TYPE, type))
        }

        /**
         * Any unrecognised type gets the user agreement title, the same default onCreate uses when
         * the extra is absent.
         */
        fun titleOf(type: String): String = when (type) {
            TYPE_PRIVACY -> "隐私政策"
            TYPE_DISCLAIMER -> "免责声明"
            else -> "用户协议"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)

        val type = intent.getStringExtra(KEY_TYPE) ?: TYPE_AGREEMENT
        findViewById<TextView>(R.id.tv_title).text = titleOf(type)
        Ui.bindBack(this)

        val web = findViewById<WebView>(R.id.wv_doc)
        web.settings.javaScriptEnabled = false
        web.settings.domStorageEnabled = false
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        web.webViewClient = WebViewClient()
        // 加载服务端协议页面，fmt=html 请求 HTML 格式
        val url = Api.baseUrl(this) + "/api/docs?type=" + type + "&fmt=html"
        web.loadUrl(url)
    }
}
