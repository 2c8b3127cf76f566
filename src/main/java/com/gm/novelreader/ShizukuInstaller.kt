/*
 * Installs an APK silently by asking the Shizuku service to start a `pm install -r` process, after
 * checking that the binder responds and that permission is granted. Callers can check availability
 * and permission, request permission from an Activity when it is missing, and then call
 * silentInstall. The install reads both output pipes on worker threads and returns a message only
 * when it fails.
 */
package com.gm.novelreader

import android.app.Activity
import android.content.pm.PackageManager
import android.os.ParcelFileDescriptor
import android.widget.Toast

import java.io.File

import moe.shizuku.server.IShizukuService

import rikka.shizuku.Shizuku

/**
 * 通过 Shizuku 的 `newProcess` 启动 `pm install -r <path>` 进程进行静默安装。
 */
object ShizukuInstaller {

    private const val REQ_CODE = 10086

    /**
     * Any exception from the Shizuku library counts as unavailable instead of propagating.
     */
    fun isAvailable(): Boolean = try {
        Shizuku.pingBinder()
    } catch (_: Throwable) { false }

    fun isGranted(): Boolean = try {
        Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    } catch (_: Throwable) { false }

    /**
     * The permission result arrives later through Shizuku's listener under REQ_CODE; this method
     * only shows a toast if the request itself throws.
     */
    fun requestPermission(act: Activity) {
        try {
            Shizuku.requestPermission(REQ_CODE)
        } catch (t: Throwable) {
            Toast.makeText(act, "无法请求 Shizuku 权限：${t.message ?: ""}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 静默安装：返回 null 表示成功；否则返回错误信息。
     */
    fun silentInstall(apk: File): String? {
        // Both checks run before the binder is used, so each failure returns its own message.
        if (!isAvailable()) return "Shizuku 服务不可用"
        if (!isGranted()) return "Shizuku 未授权"
        return try {
            val binder = Shizuku.getBinder()
                ?: return "Shizuku binder 为空"
            val svc = IShizukuService.Stub.asInterface(binder)
            // -r 覆盖安装并保留数据
            val cmd = arrayOf("pm", "install", "-r", apk.absolutePath)
            val proc = svc.newProcess(cmd, null, null)
            val out = StringBuilder()
            val err = StringBuilder()
            // 并行读取 stdout / stderr，避免管道写满导致进程阻塞
            val tOut = Thread {
                proc.inputStream.use { pfd ->
                    out.append(ParcelFileDescriptor.AutoCloseInputStream(pfd).bufferedReader().use { rd -> rd.readText() })
                }
            }
            val tErr = Thread {
                proc.errorStream.use { pfd ->
                    err.append(ParcelFileDescriptor.AutoCloseInputStream(pfd).bufferedReader().use { rd -> rd.readText() })
                }
            }
            tOut.start(); tErr.start()
            val code = proc.waitFor()
            // Each join waits at most 3 seconds, so a slow reader cannot hang the caller, but the
            // captured output may then be incomplete.
            tOut.join(3000); tErr.join(3000)
            if (code != 0) {
                // stderr is preferred; for example, exit code 1 with blank stderr and stdout "X"
                // gives the message "安装失败(code=1): X".
                val msg = err.toString().trim().ifBlank { out.toString().trim() }
                "安装失败(code=$code): $msg"
            } else null
        } catch (t: Throwable) {
            "安装异常：${t.message ?: t.javaClass.simpleName}"
        }
    }
}
