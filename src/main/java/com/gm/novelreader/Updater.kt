/*
 * Downloads an update APK over HTTP on a worker thread, shows its progress in a non-cancelable
 * dialog, then installs it, first through Shizuku and otherwise through the system installer.
 * start picks the path: when the unknown-sources permission is missing it records a pending grant
 * and stops, and resume or onPermissionResult later begin the download. download streams to
 * update.apk, retries once on its own and then offers a manual retry, and hands the finished file
 * to install on the UI thread. The busy flag is shared by all entry points and is written from
 * both the worker and UI threads.
 */
package com.gm.novelreader

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 应用内自更新。原生 HttpURLConnection 下载 APK，
 * AlertDialog 显示进度（0%，每 ≥200ms 刷新，含速度）；下载失败自动重试一次；
 * 仍失败则弹窗提供手动「重试」按钮。下载完成后先尝试 Shizuku 静默安装，
 * 不可用或失败时回退到 FileProvider + ACTION_VIEW 由系统安装器安装。
 */
object Updater {
    /**
     * Passed to requestPermissions on pre-O devices; public, so callers can compare it with the
     * request code in a permission result.
     */
    const val AUTH_REQ = 1001
    /**
     * Bytes read per loop iteration.
     */
    private const val CHUNK = 16 * 1024
    /**
     * Set at the start of each download and cleared when the worker ends, on success or failure;
     * start refuses a second download while it is true.
     */
    private var busy = false
    // 为 false 表示正在等待用户授予「安装未知应用」权限
    private var authGranted = true

    /**
     * Checks run in order: a running download, an empty url, Shizuku without a grant, then the
     * install permission; only when all pass does the download start directly.
     */
    fun start(act: Activity, url: String, note: String = "") {
        if (busy) {
            Ui.toast(act, "正在下载中，请稍候")
            return
        }
        if (url.isBlank()) {
            Ui.toast(act, "下载地址暂不可用")
            return
        }
        val abs = Api.absUrl(act, url)

        // The Shizuku permission request and the download run at the same time, and canInstall is
        // skipped on this path, so install later uses Shizuku only if the grant has arrived by
        // then, else the system installer.
        if (ShizukuInstaller.isAvailable() && !ShizukuInstaller.isGranted()) {
            Ui.toast(act, "已检测到 Shizuku，请授予权限以静默安装")
            ShizukuInstaller.requestPermission(act)
            download(act, abs, note)
            return
        }
        if (!canInstall(act)) {
            // resume only restarts a download while this is false.
            authGranted = false
            Ui.toast(act, "需要授予「安装未知应用」权限")
            requestInstallPermission(act)
            return
        }
        download(act, abs, note)
    }

    /**
     * Clears the pending flag before downloading, so repeated calls start at most one download;
     * the permission is not checked again here.
     */
    fun resume(act: Activity, url: String, note: String = "") {
        if (!busy && !authGranted) {
            authGranted = true
            if (url.isNotBlank()) {
                val abs = Api.absUrl(act, url)
                download(act, abs, note)
            }
        }
    }

    /**
     * Clears the pending flag whatever the grant result was, then downloads if idle.
     */
    fun onPermissionResult(act: Activity, url: String, note: String = "") {
        authGranted = true
        if (!busy && url.isNotBlank()) {
            val abs = Api.absUrl(act, url)
            download(act, abs, note)
        }
    }

    private fun canInstall(act: Context): Boolean {
        // Below Android O (API 26) there is no per-app unknown-sources switch, so installing is
        // treated as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return act.packageManager.canRequestPackageInstalls()
    }

    private fun requestInstallPermission(act: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${act.packageName}")
            }
            try {
                act.startActivity(intent)
            } catch (_: Exception) {
                Ui.toast(act, "请手动授予安装权限")
            }
        } else {
            if (act.checkSelfPermission(Manifest.permission.REQUEST_INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED) {
                act.requestPermissions(arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES), AUTH_REQ)
            }
        }
    }

    /**
     * retry is the number of automatic retries left: the default 1 gives one automatic retry, then
     * a dialog with a manual retry button.
     */
    private fun download(act: Activity, abs: String, note: String, retry: Int = 1) {
        busy = true

        // 进度对话框：0%，每 ≥200ms 刷新（含速度）
        val dialog = AlertDialog.Builder(act)
            .setTitle("正在更新")
            .setCancelable(false)
            .setView(buildProgressView(act, note))
            .create()
        dialog.show()
        // These views are found by the ids set in buildProgressView, and only after show() has
        // attached the view.
        val bar = dialog.findViewById<ProgressBar>(R.id.up_bar)
        val statusText = dialog.findViewById<TextView>(R.id.up_status)
        val speedText = dialog.findViewById<TextView>(R.id.up_detail)

        // getExternalFilesDir returns null when external storage is unavailable, so internal
        // storage is used.
        val dir = act.getExternalFilesDir(null) ?: act.filesDir
        val updateDir = File(dir, "update").apply { if (!exists()) mkdirs() }
        val apkFile = File(updateDir, "update.apk")
        // Removes the APK from an earlier run before the new one is written.
        if (apkFile.exists()) apkFile.delete()

        Thread {
            var conn: HttpURLConnection? = null
            var input: InputStream? = null
            var fos: FileOutputStream? = null
            var error: Exception? = null
            try {
                conn = URL(abs).openConnection() as HttpURLConnection
                conn.connectTimeout = 20000
                conn.readTimeout = 30000
                conn.connect()
                val code = conn.responseCode
                if (code != HttpURLConnection.HTTP_OK) throw Exception("服务器返回 $code")

                // contentLength is -1 when the server sends no length; total <= 0 then keeps the
                // percent at 0 and leaves the total out of the detail text.
                val total = conn.contentLength.toLong()
                input = conn.inputStream
                fos = FileOutputStream(apkFile)
                val buf = ByteArray(CHUNK)
                var downloaded = 0L
                var n = input.read(buf)
                val startAt = System.currentTimeMillis()
                var lastPostAt = startAt
                while (n != -1) {
                    fos.write(buf, 0, n)
                    downloaded += n
                    val now = System.currentTimeMillis()
                    // Limits UI posts to one per 200 ms or more, however fast chunks arrive.
                    if (now - lastPostAt >= 200) {                    // ≥200ms 刷新
                        lastPostAt = now
                        // Example: 5,242,880 of 20,971,520 bytes gives 25.
                        val pct = if (total > 0) (downloaded * 100 / total).toInt() else 0
                        val elapsed = (now - startAt) / 1000.0 + 0.001
                        // Example: 3,145,728 bytes after 1.5 s gives about 2,095,755 B/s, shown as
                        // "2.0MB/s".
                        val speed = downloaded / elapsed
                        val detail = if (total > 0)
                            "${pct}%  ${fmt(downloaded)}/${fmt(total)}  ${fmt(speed)}/s"
                        else "${fmt(downloaded)}  ${fmt(speed)}/s"
                        act.runOnUiThread {
                            bar.progress = pct
                            statusText.text = if (total > 0) "下载中 $pct%" else "下载中"
                            speedText.text = detail
                        }
                    }
                    n = input.read(buf)
                }
                // Streams are closed before install is posted, so the installer reads a complete
                // file.
                fos.flush(); fos.close(); input.close()
                act.runOnUiThread {
                    bar.progress = 100
                    statusText.text = "下载完成，正在打开安装"
                    speedText.text = fmt(downloaded)
                    install(act, apkFile)
                    dialog.dismiss()
                }
                // Cleared before the posted install has run, so a new start can be accepted while
                // installation is still in progress.
                busy = false
                return@Thread
            } catch (e: Exception) {
                error = e
            }
            // Cleanup on the failure path; each close is wrapped so one failure does not skip the
            // rest.
            runCatching { fos?.close() }; runCatching { input?.close() }
            try {
                conn?.disconnect()
            } catch (_: Exception) {
            }
            busy = false

            act.runOnUiThread {
                // Once the activity is finishing or destroyed, no retry starts and no dialog is
                // shown.
                if (act.isFinishing || act.isDestroyed) return@runOnUiThread   // 页面已关闭：不再弹窗重试
                if (retry > 0) {
                    statusText.text = "下载失败，正在重试…"
                    speedText.text = error?.message ?: ""
                    // The 1.5 s wait runs on its own thread so the UI thread is not blocked; the
                    // old dialog is closed before the new download opens its own.
                    Thread {
                        Thread.sleep(1500)
                        act.runOnUiThread { dialog.dismiss(); if (!act.isFinishing && !act.isDestroyed) download(act, abs, note, retry - 1) }
                    }.start()
                } else {
                    statusText.text = "下载失败"
                    speedText.text = error?.message ?: "网络异常"
                    dialog.dismiss()
                    AlertDialog.Builder(act)
                        .setTitle("下载失败")
                        .setMessage(
                            (error?.message ?: "网络异常") +
                                "\n\n可稍后重试，或稍后在「我的」中手动更新。"
                        )
                        .setPositiveButton("重试") { _, _ -> download(act, abs, note, retry = 1) }
                        .setNegativeButton("取消", null)
                        .show()
                }
            }
        }.start()
    }

    private fun install(act: Activity, file: File) {
        // 1. 尝试 Shizuku 静默安装
        // 仅当安装包与本应用同包名时静默安装（系统会校验签名一致）
        if (ShizukuInstaller.isAvailable() && ShizukuInstaller.isGranted() && isOwnPackage(act, file)) {
            // Runs on the UI thread; a null result means success, and any message falls through to
            // the system installer.
            val errMsg = ShizukuInstaller.silentInstall(file)
            if (errMsg == null) {
                Ui.toast(act, "安装成功")
                return
            }
            // 静默安装失败 → 回退手动安装
        }
        // 2. 回退：FileProvider + ACTION_VIEW
        try {
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider"; the read-grant flag lets the installer open the content URI.
            val uri = FileProvider.getUriForFile(act, "${act.packageName}.fileprovider", file)!!
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            act.startActivity(intent)
        } catch (e: Exception) {
            Ui.toast(act, "无法打开安装器：" + (e.message ?: ""))
        }
    }

    /**
     * True only when the archive parses and its package name equals this app's; a parse failure or
     * a null result gives false.
     */
    private fun isOwnPackage(act: Context, file: File): Boolean {
        val info = try {
            act.packageManager.getPackageArchiveInfo(file.path, 0)
        } catch (_: Exception) {
            null
        }
        return info?.packageName == act.packageName
    }

    /**
     * The ids set here must match those looked up in download, since that is the only way the
     * worker thread reaches these views.
     */
    private fun buildProgressView(act: Context, note: String): ViewGroup {
        val root = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(act, 20), Ui.dp(act, 12), Ui.dp(act, 20), Ui.dp(act, 12))
        }
        if (note.isNotBlank()) {
            root.addView(TextView(act).apply {
                text = note
                textSize = 12f
                setTextColor(Ui.subColor(act))
                setPadding(0, 0, 0, Ui.dp(act, 8))
            })
        }
        root.addView(ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply {
            id = R.id.up_bar
            max = 100
            progress = 0
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        root.addView(TextView(act).apply {
            id = R.id.up_status
            text = "下载中"
            textSize = 13f
            setTextColor(Ui.mainColor(act))
            setPadding(0, Ui.dp(act, 8), 0, 0)
        })
        root.addView(TextView(act).apply {
            id = R.id.up_detail
            text = ""
            textSize = 11f
            setTextColor(Ui.subColor(act))
            setPadding(0, Ui.dp(act, 2), 0, 0)
        })
        return root
    }

    /**
     * Uses 1024-based units: 1,536 gives "2KB", 5,242,880 gives "5.0MB", and values below 1,024
     * are shown in bytes.
     */
    private fun fmt(b: Double): String = when {
        b >= 1024 * 1024 -> "%.1fMB".format(b / 1024 / 1024)
        b >= 1024 -> "%.0fKB".format(b / 1024)
        else -> "%.0fB".format(b)
    }

    private fun fmt(b: Long): String = fmt(b.toDouble())

    /**
     * Exposes the shared download flag so callers can check whether a download is running.
     */
    fun isBusy() = busy
}
