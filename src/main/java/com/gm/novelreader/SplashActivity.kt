/*
 * Controls how the app is entered. A splash screen animates the brand art, then asks /api/version
 * whether this build must or may update, and only after that flow settles checks the saved token
 * against /api/auds/me. Two flags control the exits: blocked stops automatic navigation once a
 * maintenance, forced-update or ban dialog takes over, and moved makes go() run at most once,
 * whichever path reaches it first. A pending agreement version and the pending download URL and
 * note are kept in fields, so onResume can re-show the agreement dialog or let Updater continue.
 */
package com.gm.novelreader

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject

/**
 * 启动页：调用 /api/version → 强更/非强更 dialog → 有token则/api/auds/me
 * → 封禁 / 重新同意协议 / 跳书架或登录页。
 */
class SplashActivity : BaseActivity() {
    /**
     * Set only by the 503 maintenance, forced-update and ban branches; once true, neither the
     * delayed timer nor the re-prompt in onResume will act.
     */
    private var blocked = false   // 被维护/强更/封禁拦住→不再自动跳转
    /**
     * go() is reachable from the timer, the version dialogs, the /me callback and the agree
     * callback, so this guard keeps a second call from starting another activity after finish().
     */
    private var moved = false     // 防止重复 go()
    private var reagreeDialog: AlertDialog? = null   // 重新同意协议弹窗单例（防叠加弹多个）
    private var verDialog: AlertDialog? = null       // 非强更弹窗（等用户选择时计时器不跳转）
    /**
     * Non-null from showReagree until the agree request returns; onResume uses it to bring the
     * dialog back.
     */
    private var reagreeDv: String? = null            // 待重新同意的版本（onResume 时补弹）
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // 品牌图淡入 + 微缩放
        val img = findViewById<ImageView>(R.id.img_art)
        // Starts at 86% size and fully transparent, so the 700 ms decelerating animation grows and
        // fades it in to full size.
        img.alpha = 0f; img.scaleX = 0.86f; img.scaleY = 0.86f
        img.animate().alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(700).setInterpolator(DecelerateInterpolator()).start()

        findViewById<TextView>(R.id.tv_ver).text = "v${BuildConfig.VERSION_NAME}"

        // ICP 备案小字；点击打开备案查询站
        findViewById<TextView>(R.id.tv_icp).run {
            text = getString(R.string.app_icp_label) + getString(R.string.app_icp)
            setOnClickListener { openIcpSite() }
        }

        // Fallback navigation after 2500 ms in case the version and /me requests have not
        // finished; skipped when blocked, or while the update or re-agreement dialog waits.
        Handler(Looper.getMainLooper()).postDelayed({ if (!blocked && verDialog?.isShowing != true && reagreeDv == null) go() }, 2500)
        checkVersion()
    }

    /** 有token去书架，没token去登录；只跳一次。 */
    fun go() {
        if (moved) return
        moved = true
        val target: Class<*> =
            if (Prefs.hasToken(this)) ShelfActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, target)); finish()
    }

    private fun checkVersion() {
        // Reports this build's version, platform, channel and code so the server can decide the
        // update flags.
        val path = "/api/version?app_type=reader&ver=${Uri.encode(BuildConfig.VERSION_NAME)}&platform=android&channel=official&code=${BuildConfig.VERSION_CODE}"
        Api.get(this, path) { r ->
            if (isFinishing || isDestroyed) return@get   // Activity 已销毁不执行更新流程
            // Maintenance needs both HTTP 503 and the maintain flag; it returns without
            // afterVersion, so only the maintenance UI remains.
            if (r.http == 503 && r.maintain) { blocked = true; Ui.showMaintain(this, r.maintainMsg); return@get }

            val d = r.json
            // A failed or bodiless version response falls through to the login-state check instead
            // of stopping startup.
            if (!r.ok || d == null) { afterVersion(); return@get }   // 接口失败→降级走登录态
            // 强更：bool true/false + string "是"/"否" 都认
            val force = stringOf(d, "force_update") == "是" || boolOf(d, "force")
            // When need_update is present it wins over need, even if its value is not "是".
            val need = if (d.has("need_update")) stringOf(d, "need_update") == "是" else boolOf(d,"need")
            // 容字段别名（latest_ver/latest · update_note/note · download_url/url）
            val latest = stringOf(d, "latest_ver").ifBlank { stringOf(d, "latest") }
            val note = stringOf(d, "update_note").ifBlank { stringOf(d, "note") }
            val link = stringOf(d, "download_url").ifBlank { stringOf(d, "url") }
            // download_paused=true 时只提示等待、不放出下载
            val paused = boolOf(d, "download_paused")
            val pausedMsg = stringOf(d, "paused_msg").ifBlank { "App 备案审核中" }

            // A forced update never calls afterVersion; the user can only update or exit through
            // finish().
            if (force) { blocked = true
                if (paused) {
                    AlertDialog.Builder(this).setTitle("App 备案审核中")
                        .setMessage("$pausedMsg\n\n当前版本暂无法更新，请备案完成后重试。")
                        .setCancelable(false).setPositiveButton("知道了") { _, _ -> finish() }.show()
                } else {
                    AlertDialog.Builder(this).setTitle("需要更新到 ${latest.ifBlank { "最新版本" }}")
                        .setMessage(note.ifBlank { "当前版本已停止服务，请更新后继续使用。" }).setCancelable(false)
                        .setPositiveButton("立即更新") { _, _ -> openDownload(link, note) }
                        .setNegativeButton("退出") { _, _ -> finish() }.show()
                }
            } else if (need && Prefs.verNotified(this) != latest) { Prefs.saveVerNotified(this, latest)
                // 非强更：同一版本只提示一次
                verDialog = if (paused) {
                    // Reached only when need is true and the saved notified version differs from
                    // latest. Because latest is saved first, a latest of "2.1" prompts once, and
                    // later launches with the same value go straight to afterVersion.
                    AlertDialog.Builder(this).setTitle("App 备案审核中")
                        .setMessage("$pausedMsg\n\n当前版本暂无法更新，请备案完成后重试。")
                        .setCancelable(false).setPositiveButton("知道了") { _, _ -> afterVersion() }.show()
                } else {
                    // Choosing to update starts the download and still continues to afterVersion,
                    // unlike the forced dialog.
                    AlertDialog.Builder(this).setTitle("发现新版本 $latest").setMessage(note.ifBlank { "建议更新到最新版本以获得完整体验。" }).setCancelable(false)
                        .setPositiveButton("立即更新") { _, _ -> openDownload(link, note); afterVersion() }
                        .setNegativeButton("以后再说") { _, _ -> afterVersion() }.show()
                }
            } else afterVersion()
        }
    }

    // 缺失或null一律按空串/false，不抛
    private fun stringOf(d: JsonObject, key: String) =
        d.get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""
    /**
     * Like stringOf, a missing or JSON-null key gives false.
     */
    private fun boolOf(d: JsonObject, key: String) =
        d.get(key)?.takeIf { !it.isJsonNull }?.asBoolean ?: false

    private fun afterVersion() {
        // Without a token there is nothing to verify, so go() runs directly and picks login.
        if (!Prefs.hasToken(this)) { go(); return }
        Api.get(this, "/api/auds/me") { r ->
            if (isFinishing || isDestroyed) return@get   // Activity 已销毁不执行后续跳转
            val b = r.json
            // A 401 clears the token before go(), so go() sends the user to LoginActivity; the
            // toast text depends only on r.expired.
            if (r.http == 401) {
                Prefs.saveToken(this, null)
                Ui.toast(this, if (r.expired) "凭证过期，请重新登录" else "登录已过期，请重新登录")
                go(); return@get
            }
            // Other failures keep the token and route normally, so a start that cannot reach the
            // server still goes to the shelf when a token exists.
            if (!r.ok || b == null) { go(); return@get }
            // 封禁优先判 → 清 token → 弹封禁 dialog（账号申诉 / 知道了）→ 跳转
            if (b.get("blocked")?.takeIf{!it.isJsonNull}?.asBoolean == true) {
                // Ban handling runs before the agreement check and clears the token, so go() under
                // either button lands on login.
                blocked = true
                val reason = b.get("block_reason")?.takeIf{!it.isJsonNull}?.asString ?: ""
                val permanent = b.get("block_permanent")?.takeIf{!it.isJsonNull}?.asBoolean ?: false
                Prefs.saveToken(this, null)   // 立即清 token
                val until = b.get("block_until")?.takeIf{!it.isJsonNull}?.asString ?: ""
                val remain = b.get("block_remain_sec")?.takeIf{!it.isJsonNull}?.asLong ?: 0L
                // Ui.blockMessage builds the text from permanent, until, the remaining seconds (0
                // when absent) and the reason.
                val msg = Ui.blockMessage(permanent, until, remain, reason)
                val builder = AlertDialog.Builder(this)
                    .setTitle("账号封禁").setMessage(msg).setCancelable(false)
                // Tries to open AppealsActivity and ignores any exception from that, then still
                // calls go() so the splash finishes.
                val openAppeals = {
                    try { startActivity(Intent(this, AppealsActivity::class.java)) } catch (_: Exception) {}
                    go()
                }
                builder.setPositiveButton("账号申诉") { _, _ -> openAppeals() }
                       .setNegativeButton("知道了") { _, _ -> go() }.show()
                return@get
            }
            // 协议版本变更 → 弹 dialog 要求重新同意
            val needReagree = b.get("need_reagree")?.takeIf{!it.isJsonNull}?.asBoolean ?: false
            val curDv = b.get("docs_ver")?.takeIf{!it.isJsonNull}?.asString ?: ""
            // Re-agreement needs both the flag and a non-blank docs_ver, because that version is
            // sent back to /api/auds/agree.
            if (needReagree && curDv.isNotBlank()) { showReagree(curDv); return@get }
            go()   // 无需重新同意或缺 curDv → 走正常分流
        }
    }

    /** 强制重新同意：协议版本变更→弹 dialog 阻塞跳转 → 确认后调 /api/auds/agree
     *  弹窗单例防叠加，未处理时 onResume 补弹 */
    private fun showReagree(dv: String) {
        if (isFinishing || isDestroyed) return
        // Keeps a single dialog, since onResume may call this again while it is still showing.
        if (reagreeDialog?.isShowing == true) return
        reagreeDv = dv  // 等用户处理完才 go()
        // Agreeing posts {"ver": dv} and calls go() whatever the response. Viewing the agreement
        // leaves reagreeDv set, so returning here re-shows the dialog through onResume.
        reagreeDialog = AlertDialog.Builder(this).setTitle("协议已更新")
            .setMessage("《用户协议》《隐私政策》《免责声明》已更新至 v$dv，请阅读并确认后继续使用。")
            .setCancelable(false)
            .setPositiveButton("同意并继续") { _, _ ->
                Api.post(this, "/api/auds/agree", JsonObject().apply{ addProperty("ver", dv) }) { _ ->
                    reagreeDv = null; go()  // 无论成功失败都 go()
                }
            }
            .setNegativeButton("查看协议") { _, _ -> AgreementActivity.open(this, AgreementActivity.TYPE_AGREEMENT) }
            .show()
    }

    /** 默认浏览器打开备案查询站，无浏览器时提示 */
    private fun openIcpSite() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.site_icp_url))))
        } catch (_: Exception) { Ui.toast(this, "未找到可用浏览器") }
    }

    /** 强更/软更弹窗的下载交给 Updater；地址与说明留存以便权限授予或回到前台后续行 */
    private var pendUrl = ""
    private var pendNote = ""
    /**
     * A blank URL only shows a toast and keeps the earlier pending values.
     */
    private fun openDownload(u: String, note: String = "") {
        if (u.isBlank()) { Ui.toast(this, "下载地址暂不可用"); return }
        // Stored before Updater.start so that onResume and the permission callback can pass the
        // same URL and note back to Updater.
        pendUrl = u; pendNote = note
        Updater.start(this, u, pendNote)
    }

    // onResume 时续行下载；若仍待重新同意协议（未确认）→ 续弹
    override fun onResume() { super.onResume(); Updater.resume(this, pendUrl, pendNote); reagreeDv?.let { if (!blocked && !moved) showReagree(it) } }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for Updater's request code are handed to Updater, together with the stored
        // download URL and note.
        if (requestCode == Updater.AUTH_REQ) Updater.onPermissionResult(this, pendUrl, pendNote)
    }
}
