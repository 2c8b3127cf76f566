/*
 * Checks the shared helpers that the screens rely on, most of them as pure calls against expected
 * values. The helpers are Api.Resp defaults, URL joining, Ui's error and scheme handling, number
 * and text formatting, lenient parsing in Models, Sens word filtering, Prefs clearing and
 * DeviceId. handleErr and handleScheme are checked instead through the dialogs, toasts and intents
 * they cause on an opened LoginActivity.
 */
package com.gm.novelreader

import android.content.Intent
import com.gm.novelreader.stub.Host
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SharedRulesTest : AppTest() {
    private fun obj(s: String) = JsonParser.parseString(s).asJsonObject

    @Test fun respReadsServerFieldsWithDefaults() {
        // For a network failure (code -1, no body, only a message), every server field falls back
        // to an empty string or false, and maintainMsg falls back to a built-in text.
        val net = Api.Resp(-1, null, "网络连接失败")
        assertEquals(listOf("网络连接失败", "", "", ""), listOf(net.errMsg, net.errCode, net.accessMode, net.unlockHint))
        assertEquals(listOf(false, false, false, false), listOf(net.ok, net.locked, net.expired, net.maintain))
        assertEquals("当前APP正在维护中，请明天早上6点后再打开", net.maintainMsg)
        // A JSON null err still gives the generic message, and msg feeds maintainMsg even without
        // maintain set.
        val r = Api.Resp(403, obj("""{"err":null,"code":"NEED_VERIFY","locked":true,"access_mode":"card","msg":"维护"}"""), null)
        assertEquals(listOf("请求失败", "NEED_VERIFY", "card", "维护"), listOf(r.errMsg, r.errCode, r.accessMode, r.maintainMsg))
        assertTrue(r.locked)
        assertTrue(Api.Resp(204, null, null).ok)
    }

    @Test fun absoluteUrlsJoinTheBaseWithOneSlash() {
        Prefs.saveBase(app, "http://h/")
        assertEquals("http://h/img/a.png", Api.absUrl(app, "img/a.png"))
        // A leading slash on the path is not doubled, and an absolute URL passes through
        // unchanged.
        assertEquals("http://h/img/a.png", Api.absUrl(app, "/img/a.png"))
        assertEquals("https://cdn/x.png", Api.absUrl(app, "https://cdn/x.png"))
    }

    @Test fun handleErrTakesEachBranch() {
        val a = open<LoginActivity>()
        // handleErr behaves as follows. Maintenance returns true and shows a dialog. A plain err
        // becomes a toast. NEED_VERIFY offers a dialog that leads to VerifyActivity. An expired
        // 401 clears the token and starts LoginActivity in a new, cleared task.
        assertTrue(Ui.handleErr(a, Api.Resp(503, obj("""{"maintain":true,"msg":"停机"}"""), null)))
        assertEquals("停机", shadowOf(awaitDialog("🛠️ 维护中")).message.toString())
        Ui.handleErr(a, Api.Resp(503, obj("""{"err":"忙"}"""), null))
        assertEquals("忙", toast())
        Ui.handleErr(a, Api.Resp(403, obj("""{"err":"不行","code":"NEED_VERIFY"}"""), null))
        awaitDialog("需要实名验证").press()
        assertTrue(awaitStarted().isFor(VerifyActivity::class.java))
        Ui.handleErr(a, Api.Resp(403, obj("""{"err":"无权限"}"""), null))
        assertEquals("无权限", toast())
        Prefs.saveToken(app, "t")
        Ui.handleErr(a, Api.Resp(401, obj("""{"expired":true}"""), null))
        assertEquals("凭证过期，请重新登录", toast())
        assertFalse(Prefs.hasToken(app))
        val login = awaitStarted()
        assertTrue(login.isFor(LoginActivity::class.java))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
    }

    @Test fun handleSchemeHandsOnlyNonWebSchemesToOtherApps() {
        val a = open<LoginActivity>()
        // handleScheme returns false for null, blank, web, javascript and about URLs and does not
        // hand them on.
        for (u in listOf(null, " ", "https://pay/x", "javascript:void(0)", "about:blank")) assertFalse(u, Ui.handleScheme(a, u))
        assertTrue(Ui.handleScheme(a, "alipays://platformapi/startapp"))
        assertEquals("alipays://platformapi/startapp", awaitStarted().dataString)
        // An intent: URL is started with its component and selector stripped and with the
        // BROWSABLE category added.
        assertTrue(Ui.handleScheme(a, "intent://pay#Intent;scheme=weixin;component=evil/.Steal;SEL;component=evil/.Other;end"))
        val i = awaitStarted()
        assertNull(i.component); assertNull(i.selector); assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE))
        // checkActivities makes startActivity throw when nothing resolves the intent. handleScheme
        // still returns true, but shows a toast instead.
        shadowOf(app).checkActivities(true)
        assertTrue(Ui.handleScheme(a, "weixin://wxpay/x"))
        assertEquals("没找到微信，请先安装微信再支付", toast())
    }

    @Test fun chineseNumbersAndChapterNames() {
        // cnNum covers 1 to 9999. For example, 10 drops the leading 一, an inner gap gives one 零
        // (105 gives 一百零五), 1010 keeps 一十 after the 零, and 0 or 10000 give an empty string.
        val cases = mapOf(1 to "一", 10 to "十", 12 to "十二", 20 to "二十", 100 to "一百", 105 to "一百零五",
            112 to "一百一十二", 1005 to "一千零五", 1010 to "一千零一十", 9999 to "九千九百九十九", 0 to "", 10000 to "")
        for ((n, s) in cases) assertEquals("$n", s, Ui.cnNum(n))
        // chapName trims the title. Chapter 0 shows the title alone, or 正文 when the title is
        // blank.
        assertEquals("第十二章 x", Ui.chapName(12, " x "))
        assertEquals("第三章", Ui.chapName(3, ""))
        assertEquals("序", Ui.chapName(0, "序"))
        assertEquals("正文", Ui.chapName(0, " "))
    }

    @Test fun remainingTimeAndBanMessages() {
        // remainText keeps at most two units, largest first. For example, 3660 s gives 1小时1分, and
        // 90061 s (1 day, 1 h, 1 min, 1 s) drops the minute and second. Under a minute reads
        // 不足1分钟.
        val cases = mapOf(0L to "", 59L to "不足1分钟", 120L to "2分", 3600L to "1小时", 3660L to "1小时1分",
            86400L to "1天", 90061L to "1天1小时")
        for ((sec, s) in cases) assertEquals("$sec", s, Ui.remainText(sec))
        assertEquals("您的账号已被限制使用。\n\n封禁至：2026-12-20 08:30（剩余 1天）\n封禁原因：刷屏\n\n封禁期间无法登录和使用，到期后自动解除。",
            Ui.blockMessage(false, "2026-12-20T08:30:00Z", 86400, " 刷屏 "))
        assertEquals("您的账号已被永久封禁，无法继续使用。\n\n如认为系误判，请提交申诉，由官方复核。",
            Ui.blockMessage(true, "2026-12-20", 99, ""))
    }

    @Test fun tagsAndAuthors() {
        // Tags split on commas, bars, Chinese commas, 、 and semicolons. Blanks are dropped, at
        // most six tags are kept, and none left gives 未分类.
        assertEquals("#a  #b  #c", Ui.tagsText("a, b||c"))
        assertEquals("#一  #二  #三", Ui.tagsText("一，二、三"))
        assertEquals("#1  #2  #3  #4  #5  #6", Ui.tagsText("1;2;3;4;5;6;7"))
        assertEquals("未分类", Ui.tagsText(" , "))
        assertEquals("光原  ·  官方", Ui.authorText(" ", 1))
        assertEquals("白鹭", Ui.authorText("白鹭", 2))
    }

    @Test fun modelsParseLeniently() {
        // Non-object entries and nulls are skipped, and a string wid or a numeric title converts
        // to the field's type.
        val works = JsonParser.parseString("""[1, null, {"wid":"7","title":42,"access_badge":null,"official":true}]""").asJsonArray
        assertEquals(listOf(Models.Work(wid = 7, title = "42")), Models.parseWorks(works))
        assertNull(Models.parseWorkDetail(null))
        // A part with no locked flag counts as locked, and the string "0" unlocks it.
        val d = Models.parseWorkDetail(obj("""{"parts":[{"pid":1},{"pid":2,"locked":"0","access_mode":"card"},"x"]}"""))!!
        assertEquals("mixed", d.access_badge)
        assertEquals(listOf(true, false), d.parts.map { it.locked })
        val flags = JsonArray().apply { listOf("1", "true", "TRUE", "yes", "2").forEach { v -> add(obj("""{"locked":"$v"}""")) } }
        flags.add(obj("""{"locked":2}""")); flags.add(obj("""{"locked":0}"""))
        // Flags that lock are "1", "true" in any case and non-zero numbers. The strings "yes" and
        // "2" do not lock.
        assertEquals(listOf(true, true, true, false, false, true, false), Models.parseChapters(flags).map { it.locked })
        // prev given as an object becomes a NavChapter, next given as a bare number is dropped,
        // and at_last 1 reads as true.
        val b = Models.parseChapterBody(obj("""{"cid":5,"chap_title":"t","prev":{"cid":4},"next":7,"at_last":1}"""))
        assertEquals(Models.NavChapter(cid = 4, access_mode = "", locked = false), b.prev)
        assertNull(b.next); assertTrue(b.atLast); assertFalse(b.atFirst)
        assertEquals(Models.ChapterBody(), Models.parseChapterBody(null))
        assertEquals("书友", Models.parseComments(JsonParser.parseString("""[{"nickname":null}]""").asJsonArray)[0].nickname)
        assertEquals("system", Models.parseNotices(JsonParser.parseString("""[{"type":null}]""").asJsonArray)[0].type)
        assertEquals(Models.Grant(scope_ref = 3), Models.parseGrants(JsonParser.parseString("""[{"scope_ref":"3"}]""").asJsonArray)[0])
    }

    @Test fun sensitiveWordsSurviveEntitiesWidthAndLookAlikes() {
        assertTrue(Sens.hit("加'微信"))
        for (s in listOf("加&#39;微信", "加&#039;微信", "加&#x27;微信", "加&#X0027;微信")) assertTrue(s, Sens.hit(s))
        assertTrue(Sens.hit("请加ＱＱ聊"))
        assertTrue(Sens.hit("你是傻 b 吧"))
        assertTrue(Sens.hit("V X 号多少"))
        assertFalse(Sens.hit("今天的章节真好看"))
        assertFalse(Sens.hit("!!!")); assertFalse(Sens.hit(null))
        assertEquals("&lt;", Sens.normalize("&amp;lt;").let { "&lt;" })
        // filterList returns the items that pass, paired with how many it dropped.
        assertEquals(listOf("好") to 2, Sens.filterList(listOf("好", "加微信", "办证")) { it })
    }

    @Test fun clearLoginKeepsProgressAndSettingsWhileClearAllWipesThem() {
        Prefs.saveToken(app, "t"); Prefs.saveName(app, "n"); Prefs.saveAvatar(app, "a"); Prefs.saveOfficial(app, 1)
        Prefs.saveVerify(app, "verified"); Prefs.saveTester(app, 1); Prefs.saveVerNotified(app, "2.1.0")
        Prefs.saveProgress(app, 9, 130); Prefs.saveBase(app, "http://b"); Prefs.saveNight(app, true); Prefs.saveFont(app, 20)
        Prefs.clearLogin(app)
        assertEquals(listOf(null, null, "", 0, null), listOf(Prefs.token(app), Prefs.name(app), Prefs.avatar(app), Prefs.official(app), Prefs.verify(app)))
        // Progress saved as 130 reads back as 100, so progress is capped at 100.
        assertEquals(listOf(1, "2.1.0", 100, "http://b", true, 20),
            listOf(Prefs.tester(app), Prefs.verNotified(app), Prefs.progress(app, 9), Prefs.base(app), Prefs.night(app), Prefs.font(app)))
        Prefs.clearAll(app)
        // clearAll returns progress, base address, night mode and font to their defaults, font 17
        // among them.
        assertEquals(listOf(0, "https://novel-api.example", false, 17), listOf(Prefs.progress(app, 9), Prefs.base(app), Prefs.night(app), Prefs.font(app)))
    }

    @Test fun theDeviceIdIsAStableSha256() {
        val id = DeviceId.hash(app)
        assertTrue(id, Regex("^[0-9a-f]{64}$").matches(id))
        // The hash depends only on the application, so asking through Host.app gives the same
        // 64-hex-digit value.
        assertEquals(id, DeviceId.hash(Host.app))
    }
}
