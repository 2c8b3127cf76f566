/*
 * Stateless UI helpers shared across screens: theme colour lookup and dp conversion, toasts and
 * dialogs, central handling of failed Api.Resp results, the unlock-options dialog, hand-off of
 * non-web URL schemes to other apps, generated placeholder bitmaps, and text formatting for tags,
 * authors, chapter numbers and ban notices. The Ui object holds no state, so its methods can be
 * called in any order. Several helpers (handleErr, goLoginClear, showUnlockGuide, handleScheme)
 * start activities from the given context. The dialog helpers need a context that can show
 * windows, normally an Activity.
 */
package com.gm.novelreader

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

object Ui {

    fun toast(ctx: Context, msg: String) {
        // Uses the application context so the toast keeps no reference to the calling screen.
        Toast.makeText(ctx.applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    // ===================== 资源取值助手 =====================
    fun attrColor(ctx: Context, attr: Int): Int {
        // With reference-following on, tv.data holds the final colour rather than a resource id.
        // An attribute missing from the theme leaves data at its default of 0, which is
        // transparent.
        val tv = TypedValue()
        ctx.theme.resolveAttribute(attr, tv, true)
        return tv.data
    }

    /**
     * Truncates rather than rounds: at density 2.75, dp(ctx, 5) is 13.75 and becomes 13.
     */
    fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()

    /**
     * These read custom theme attributes, so the colour follows whatever theme the context
     * carries.
     */
    fun cardBg(ctx: Context) = attrColor(ctx, R.attr.cardBg)
    fun mainColor(ctx: Context) = attrColor(ctx, R.attr.textMain)
    fun subColor(ctx: Context) = attrColor(ctx, R.attr.textSub)
    fun accentColor(ctx: Context) = attrColor(ctx, R.attr.accent)

    /** #E8623A 圆角 5dp */
    fun promoBg(ctx: Context) = GradientDrawable().apply {
        // A new drawable is built on every call, so each view can own and change its own
        // background.
        cornerRadius = dp(ctx, 5).toFloat()
        setColor(Color.parseColor("#E8623A"))
    }

    /** accent 圆角 8dp */
    fun primaryBg(ctx: Context) = GradientDrawable().apply {
        cornerRadius = dp(ctx, 8).toFloat()
        setColor(accentColor(ctx))
    }

    fun alert(ctx: Context, title: String, msg: String, onOk: (() -> Unit)? = null) {
        // Returns early for a finishing activity, where showing a window can fail. The OK button
        // dismisses the dialog first and then runs onOk.
        if (ctx is Activity && ctx.isFinishing) return
        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton("我知道了") { d, _ ->
                d.dismiss(); onOk?.invoke()
            }
            .setCancelable(true)
            .show()
    }

    fun loading(ctx: Context, msg: String = "加载中…"): AlertDialog {
        val tv = TextView(ctx).apply {
            // Padding is in raw pixels, not dp. The dialog cannot be cancelled, so the caller must
            // keep the returned dialog and dismiss it when the work ends.
            text = msg; setPadding(56, 48, 56, 48); textSize = 15f
        }
        val d = AlertDialog.Builder(ctx).setView(tv).setCancelable(false).create()
        d.show(); return d
    }

    /** 统一处理网络错误。返回 true 表示已处理 */
    fun handleErr(ctx: Context, resp: Api.Resp): Boolean {
        // Branches are tried in order, so a 503 without the maintain flag falls through to the
        // generic toast. Every branch returns true.
        return when {
            resp.http == 503 && resp.maintain -> { showMaintain(ctx, resp.maintainMsg); true }
            resp.http == 401 -> {
                // Clears the saved token before restarting at login, so the rebuilt task starts
                // without the rejected credential.
                Prefs.saveToken(ctx, null)
                toast(ctx, if (resp.expired) "凭证过期，请重新登录" else "登录已过期，请重新登录")
                goLoginClear(ctx); true
            }
            // Only the NEED_VERIFY code gets the verification prompt; any other 403 ends in the
            // toast.
            resp.http == 403 && resp.errCode == "NEED_VERIFY" -> {
                AlertDialog.Builder(ctx)
                    .setTitle("需要实名验证")
                    .setMessage("发表评论前需完成实名验证（身份证二要素），是否前往？")
                    .setPositiveButton("去验证") { _, _ ->
                        ctx.startActivity(Intent(ctx, VerifyActivity::class.java))
                    }
                    .setNegativeButton("取消", null)
                    .show()
                true
            }
            else -> { toast(ctx, resp.errMsg); true }
        }
    }

    fun showMaintain(ctx: Context, msg: String) {
        val d = AlertDialog.Builder(ctx)
            .setTitle("🛠️ 维护中")
            .setMessage(msg)
            .setCancelable(false)
            .create()
        // No button is added, and neither back nor outside taps close it, so the notice stays for
        // as long as its window lives.
        d.setCanceledOnTouchOutside(false)
        d.show()
    }

    fun goLoginClear(ctx: Context) {
        ctx.startActivity(Intent(ctx, LoginActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK removes every activity in the task, so back from login
            // cannot reach signed-in screens. NEW_TASK also allows the call from a non-activity
            // context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
    }

    // ===================== 解锁引导 =====================

    fun showUnlockGuide(
        ctx: Context, accessMode: String, hint: String,
        scopeType: String, scopeRef: Long, scopeName: String
    ) {
        // 选项列表（按作品权限过滤）
        data class Opt(val label: String, val code: Int)
        // Each option carries a code that the row click maps to a screen. Only "afdian" adds code
        // 2, placed ahead of the code-entry row, so the list holds one or two rows.
        val opts = mutableListOf<Opt>()
        if (accessMode == "card") opts.add(Opt("输入卡密解锁", 0))
        else if (accessMode == "afdian") { opts.add(Opt("爱发电支持作者（获取解锁码）", 2)); opts.add(Opt("输入卡密解锁", 0)) }
        else { opts.add(Opt("输入卡密解锁", 0)) }

        // Raw density factor; the paddings below scale by hand, e.g. 18 × 3.0 gives 54 px.
        val dp = ctx.resources.displayMetrics.density
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(0, (6 * dp).toInt(), 0, (6 * dp).toInt())
        }
        // The hint text is shown only for "custom" mode, above the option rows.
        if (hint.isNotBlank() && accessMode == "custom") {
            root.addView(TextView(ctx).apply {
                text = hint
                setTextColor(0xFF6B6B6B.toInt())
                textSize = 13f
                setPadding((18 * dp).toInt(), (10 * dp).toInt(), (18 * dp).toInt(), (6 * dp).toInt())
            })
        }
        // Declared before the rows so their click listeners can dismiss a dialog that is built
        // only after them. By the time a row is tapped, it is set.
        var dlg: AlertDialog? = null
        opts.forEach { o ->
            root.addView(TextView(ctx).apply {
                text = o.label
                setTextColor(0xFF222222.toInt())
                textSize = 16f
                val h = (18 * dp).toInt(); val v = (15 * dp).toInt()
                setPadding(h, v, h, v)
                isClickable = true; isFocusable = true
                setOnClickListener {
                    dlg?.dismiss()
                    // Code 0 opens code redemption, and unmatched codes such as 2 reach else.
                    when (o.code) {
                        0 -> ctx.startActivity(Intent(ctx, RedeemActivity::class.java))
                        1 -> ctx.startActivity(Intent(ctx, PayActivity::class.java).apply {
                            putExtra("scope_type", scopeType)
                            putExtra("scope_ref", scopeRef)
                            putExtra("scope_name", scopeName)
                        })
                        else -> ctx.startActivity(Intent(ctx, AfdianActivity::class.java))
                    }
                }
            })
        }

        // The negative button with a null listener only closes the dialog.
        dlg = AlertDialog.Builder(ctx).setTitle("未解锁").setView(root)
            .setNegativeButton("取消", null).create()
        dlg.show()
    }

    /** 卡片角标 */
    fun badge(mode: String): Pair<String, Int> = when (mode) {
        "free" -> "免费" to R.drawable.bg_badge_free
        "custom" -> "限定" to R.drawable.bg_badge_custom
        "afdian" -> "爱发电" to R.drawable.bg_badge_afdian
        "card" -> "卡密" to R.drawable.bg_badge_lock
        "mixed" -> "混合" to R.drawable.bg_badge_mixed
        else -> mode to R.drawable.bg_badge_mixed
    }

    /** 卡片角标颜色 */
    fun badgeColor(mode: String): Int = when (mode) {
        "free" -> R.color.badge_free
        "custom" -> R.color.badge_custom
        "afdian" -> R.color.badge_afdian
        "card" -> R.color.badge_lock
        "mixed" -> R.color.badge_mixed
        else -> R.color.badge_mixed
    }

    /** 角标文字 */
    fun badgeText(mode: String): String = when (mode) {
        "free" -> "免费"; "custom" -> "限定"; "afdian" -> "爱发电"; "card" -> "卡密解锁"; "mixed" -> "混合"
        else -> mode
    }

    // ===================== 公共导航助手 =====================
    /** 绑定标题栏返回键 */
    fun bindBack(act: Activity) {
        // The ?. skips layouts with no btn_back, so any activity may call this.
        act.findViewById<View>(R.id.btn_back)?.setOnClickListener { act.finish() }
    }

    // ===================== 跳转第三方支付 App =====================
    /** 处理 intent:// 与其它非网页 scheme（alipays:// weixin:// 等），交给系统跳转 */
    fun handleScheme(ctx: Context, url: String?): Boolean {
        // Null or blank input returns false, telling the caller this helper did not take the URL.
        val u = (url ?: "").trim()
        if (u.isEmpty()) return false
        val scheme = u.substringBefore(':').lowercase()
        if (scheme.isEmpty() || scheme == "http" || scheme == "https" || scheme == "about" ||
            scheme == "data" || scheme == "javascript" || scheme == "file" || scheme == "blob" ||
            scheme == "chrome" || scheme == "ws" || scheme == "wss") return false
        try {
            val intent = if (scheme == "intent") {
                // intent: URIs are parsed into a full Intent. Adding BROWSABLE and clearing the
                // component and the selector limit the target to activities that accept browsable
                // links, not a component named inside the URI.
                Intent.parseUri(u, Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(u))
            }
            // NEW_TASK is required when ctx is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (_: Exception) {
            // Any failure, including no matching app or an unparsable URI, shows a tip, and the
            // method still returns true.
            toast(ctx, schemeTip(scheme))
        }
        return true
    }

    private fun schemeTip(scheme: String): String = when {
        // Prefix matching lets "alipay" and "alipays" share one tip.
        scheme.startsWith("alipay") -> "没找到支付宝，请先安装支付宝再支付"
        scheme.startsWith("weixin") || scheme.startsWith("wechat") -> "没找到微信，请先安装微信再支付"
        scheme.startsWith("unionpay") || scheme.startsWith("upwallet") -> "没找到云闪付，请先安装云闪付再支付"
        else -> "手机上没找到能打开这个支付链接的应用"
    }

    // ===================== 占位图生成（封面/头像） =====================
    fun inflate(act: Activity, layoutId: Int): View =
        LayoutInflater.from(act).inflate(layoutId, null, false)

    /** 封面：深色渐变底 + 书名首字 */
    fun coverPlaceholder(iv: ImageView, title: String) {
        // A fixed 240×330 bitmap is drawn whatever the ImageView's size.
        val w = 240; val h = 330
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val grad = LinearGradient(
            0f, 0f, w.toFloat(), h.toFloat(),
            intArrayOf(0xFF3B5BA8.toInt(), 0xFF243B66.toInt(), 0xFF151F33.toInt()), null, Shader.TileMode.CLAMP
        )
        p.shader = grad
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
        p.shader = null
        // A blank title falls back to a fixed character. take(1) keeps one UTF-16 char.
        val firstChar = title.trim().ifEmpty { "光" }.take(1)
        // Faint translucent white, so the letter reads as a watermark on the gradient.
        p.color = 0x40FFFFFF
        p.textSize = w * 0.52f
        p.textAlign = Paint.Align.CENTER
        p.typeface = Typeface.DEFAULT_BOLD
        val fm = p.fontMetrics
        // Offsets the baseline to centre the glyph vertically: with ascent -100 and descent 30, y
        // is h/2 + 35.
        c.drawText(firstChar, w / 2f, h / 2f - (fm.ascent + fm.descent) / 2f, p)
        iv.setImageBitmap(bmp)
    }

    /** 头像：圆形裁切 */
    fun circleBitmap(src: Bitmap, size: Int = 220): Bitmap {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // The filled circle becomes the destination. SRC_IN then keeps the photo only where the
        // circle was drawn, leaving the corners transparent.
        c.drawCircle(size / 2f, size / 2f, size / 2f, p)
        p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // 中心裁切再缩放
        val side = minOf(src.width, src.height)
        // Centre square crop: a 400×300 source gives side 300 with x offset 50 and y offset 0.
        val cropped = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
        // The square is scaled to size × size with filtering before it is masked.
        c.drawBitmap(Bitmap.createScaledBitmap(cropped, size, size, true), 0f, 0f, p)
        return out
    }

    /** 头像：渐变圆底 + 首字 */
    fun avatarPlaceholder(iv: ImageView, name: String) {
        val size = 220
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val grad = LinearGradient(
            0f, 0f, size.toFloat(), size.toFloat(),
            intArrayOf(0xFF5B8DEF.toInt(), 0xFF2F4C9B.toInt()), null, Shader.TileMode.CLAMP
        )
        p.shader = grad
        c.drawCircle(size / 2f, size / 2f, size / 2f, p)
        p.shader = null
        p.color = 0xFFFFFFFF.toInt()
        p.textSize = size * 0.42f
        p.textAlign = Paint.Align.CENTER
        p.typeface = Typeface.DEFAULT_BOLD
        val fm = p.fontMetrics
        // Blank names use the same fallback character as covers.
        val nm = name.trim().ifEmpty { "光" }
        c.drawText(nm.take(1), size / 2f, size / 2f - (fm.ascent + fm.descent) / 2f, p)
        iv.setImageBitmap(bmp)
    }

    // ===================== 标签文本工具 =====================
    /** 把 tags 字段格式化为 "#标签1  #标签2  #标签3" */
    fun tagsText(tags: String): String {
        // Splits on ASCII and full-width separators and drops empty pieces: "a, b||c" gives [a, b,
        // c].
        val list = tags.split(",", "，", "、", "|", ";")
            .map { it.trim() }.filter { it.isNotEmpty() }
        if (list.isEmpty()) return "未分类"
        // Keeps at most six tags, joined by two spaces.
        return list.take(6).joinToString("  ") { "#$it" }
    }

    /** 作者行："作者名" + 可选"官方"标记 */
    fun authorText(author: String, official: Int): String {
        // A blank author gets a fixed fallback name. The official mark appears only when official
        // is exactly 1.
        val a = author.trim().ifEmpty { "光原" }
        return if (official == 1) "$a  ·  官方" else a
    }

    // ===================== 中文数字与章节名格式化 =====================
    fun cnNum(n: Int): String {
        // Only 1 to 9999 are converted. Anything else yields "", which chapName treats as having
        // no number.
        if (n <= 0 || n > 9999) return ""
        val digit = "零一二三四五六七八九"
        val units = arrayOf("", "十", "百", "千")
        val s = n.toString(); var out = ""; var zero = false
        // p is the place value of the digit, 0 for units up to 3 for thousands.
        s.forEachIndexed { idx, c ->
            val d = c - '0'
            val p = s.length - 1 - idx
            // A zero digit only sets a flag, so trailing zeros add nothing: 100 gives 一百.
            if (d == 0) { zero = true; return@forEachIndexed }
            // A single 零 is written before the next non-zero digit, and only after some output:
            // 1005 gives 一千零五. The reset after the semicolon runs on every non-zero digit.
            if (zero && out.isNotEmpty()) out += "零"; zero = false
            out += "${digit[d]}${units[p]}"
        }
        // Drops the leading 一 for the teens: 12 builds 一十二 and returns 十二. 112 keeps 一百一十二 because
        // it starts with 一百.
        if (out.startsWith("一十")) out = out.substring(1)
        return out
    }

    /** 章节名：第N章 标题 */
    fun chapName(no: Int, title: String): String {
        // chapName(12, " x ") gives "第十二章 x", and chapName(0, "") gives 正文.
        val cn = cnNum(no); val t = title.trim()
        return when {
            cn.isNotEmpty() && t.isNotEmpty() -> "第${cn}章 $t"
            cn.isNotEmpty() -> "第${cn}章"
            t.isNotEmpty() -> t
            else -> "正文"
        }
    }

    // ===================== 剩余时间 & 封禁信息 =====================
    fun remainText(sec: Long): String {
        // Non-positive input returns "", so blockMessage leaves out the remaining-time part.
        if (sec <= 0) return ""
        // Shows at most two units. 90061 s is 1 day, 1 h and 1 min, and renders 1天1小时, because
        // minutes are dropped once days show. Under 60 s gives 不足1分钟.
        val d = sec / 86400; val h = (sec % 86400) / 3600; val m = (sec % 3600) / 60
        return when {
            d > 0 && h > 0 -> "${d}天${h}小时"
            d > 0 -> "${d}天"
            h > 0 && m > 0 -> "${h}小时${m}分"
            h > 0 -> "${h}小时"
            m > 0 -> "${m}分"
            else -> "不足1分钟"
        }
    }

    /** 封禁弹窗正文（永久/到期 + 原因） */
    fun blockMessage(permanent: Boolean, until: String, remainSec: Long, reason: String): String {
        val sb = StringBuilder()
        if (permanent) {
            sb.append("您的账号已被永久封禁，无法继续使用。")
        } else {
            sb.append("您的账号已被限制使用。")
            // Replaces "T" with a space and keeps 16 chars, so an ISO-style timestamp keeps its
            // date, hours and minutes and loses seconds and zone.
            val t = until.trim().replace("T", " ").take(16)
            if (t.isNotEmpty()) sb.append("\n\n封禁至：").append(t)
            val r = remainText(remainSec)
            // The remaining-time note appears only when remainSec is positive.
            if (r.isNotEmpty()) sb.append("（剩余 ").append(r).append("）")
        }
        if (reason.isNotBlank()) sb.append("\n封禁原因：").append(reason.trim())
        // The closing sentence differs: timed bans promise automatic lifting, and permanent bans
        // point to an appeal.
        if (!permanent) sb.append("\n\n封禁期间无法登录和使用，到期后自动解除。")
        else sb.append("\n\n如认为系误判，请提交申诉，由官方复核。")
        return sb.toString()
    }
}
