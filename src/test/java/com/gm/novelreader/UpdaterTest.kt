/*
 * Exercises Updater's download-and-install path. It checks the install-unknown-apps permission,
 * downloads the package with a progress dialog into the update folder, then hands it to the
 * installer through a FileProvider content URI. Tests watch started intents, the progress dialog
 * and isBusy, and one stops the backend to force failures.
 */
package com.gm.novelreader

import android.content.Intent
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.TextView
import com.gm.novelreader.stub.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import androidx.core.content.FileProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class UpdaterTest : AppTest() {
    /** FileProvider keeps each authority's roots for the process; each test has new folders. */
    @Before fun forgetFileProviderRoots() {
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** Waits for the app to ask for an activity with this action, passing over others. */
    private fun awaitAction(action: String): Intent {
        var found: Intent? = null
        // Each nextStartedActivity call removes the intent from the queue, so starts with another
        // action are consumed and skipped while the looper runs.
        assertTrue(action, Host.until { shadowOf(app).nextStartedActivity?.takeIf { it.action == action }?.also { found = it } != null })
        return found!!
    }

    @Test fun theOfferedUpdateDownloadsIntoTheUpdateFolderAndGoesToTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        open<SplashActivity>()
        awaitDialog("发现新版本 2.1.0").press()
        val install = awaitAction(Intent.ACTION_VIEW)
        val progress = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals("正在更新", shadowOf(progress).title.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        // The package is exposed through the app's fileprovider authority, not a file URI, with a
        // read grant so the installer can open it.
        assertEquals("content://com.gm.novelreader.fileprovider/update_ext/update.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Uses the external files folder when there is one, otherwise internal files. The length
        // matches the apk_bytes that the backend serves.
        val apk = File(app.getExternalFilesDir(null) ?: app.filesDir, "update/update.apk")
        assertEquals(262144L, apk.length())
        assertEquals(100, progress.findViewById<ProgressBar>(R.id.up_bar).progress)
        assertEquals("下载完成，正在打开安装", progress.findViewById<TextView>(R.id.up_status).text.toString())
        // Once the package is handed over, the dialog holds 100 and the final status but is
        // closed, and Updater is free for a new start.
        assertFalse(progress.isShowing)
        assertFalse(Updater.isBusy())
    }

    @Test fun withoutTheInstallPermissionItAsksThenDownloadsOnReturn() {
        val a = open<LoginActivity>()
        // setCanRequestPackageInstalls was not set, so start asks for the permission in settings
        // instead of downloading.
        Updater.start(a, "/dl/novelreader-2.1.0.apk")
        assertEquals("需要授予「安装未知应用」权限", toast())
        val ask = awaitAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        assertEquals("package:com.gm.novelreader", ask.dataString)
        Updater.resume(a, "/dl/novelreader-2.1.0.apk")
        awaitAction(Intent.ACTION_VIEW)
    }

    @Test fun aFailedDownloadIsRetriedOnceThenTheUserMayRetry() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // With the backend stopped every download fails. The first failure is retried
        // automatically, and the second brings up a dialog with a retry button.
        backend.stop()
        Updater.start(open<LoginActivity>(), "/dl/novelreader-2.1.0.apk")
        val first = awaitDialog("正在更新")
        assertTrue(Host.until { first.findViewById<TextView>(R.id.up_status).text.toString() == "下载失败，正在重试…" })
        val failed = awaitDialog("下载失败")
        assertEquals("重试", failed.getButton(android.content.DialogInterface.BUTTON_POSITIVE).text.toString())
        failed.press(android.content.DialogInterface.BUTTON_NEGATIVE)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })   // no progress dialog is left behind
        assertFalse(Updater.isBusy())
    }
}
