/*
 * Each of the three document types should open AgreementActivity with its own title and point the
 * WebView at the backend's HTML URL for that type. The test then fetches that URL directly to
 * confirm the page carries the matching heading.
 */
package com.gm.novelreader

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AgreementActivityTest : AppTest() {
    @Test fun eachDocumentLoadsItsPageFromTheBackend() {
        val host = open<LoginActivity>()
        for ((type, title) in listOf("agreement" to "用户协议", "privacy" to "隐私政策", "disclaimer" to "免责声明")) {
            AgreementActivity.open(host, type)
            val a = open<AgreementActivity>(awaitStarted())
            assertEquals(title, a.text(R.id.tv_title))
            val url = shadowOf(a.findViewById<WebView>(R.id.wv_doc)).lastLoadedUrl
            assertEquals(Prefs.base(app) + "/api/docs?type=$type&fmt=html", url)
            // A separate plain client fetches the page, because the WebView under Robolectric only
            // records the URL it was given.
            assertEquals(true, okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute()
                .use { it.isSuccessful && it.body!!.string().contains("<h1>$title</h1>") })
        }
    }
}
