package com.gm.novelreader

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.gm.novelreader.stub.Backend
import com.gm.novelreader.stub.Host
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Test helpers: drive the app as a person would, against the backend stand-in. */
val app get() = Host.app

inline fun <reified T : Activity> open(i: Intent = Intent(app, T::class.java)): T =
    Robolectric.buildActivity(T::class.java, i).setup().get()

fun Activity.tap(id: Int) = assertTrue(findViewById<View>(id).performClick())
fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** Waits, letting replies in, until [s] is the latest toast. */
fun awaitToast(s: String) = assertTrue("toast '$s', got '${toast()}'", Host.until { toast() == s })

/** Waits until a dialog with this title shows, and returns it. */
fun awaitDialog(title: String): AlertDialog {
    assertTrue("dialog '$title'", Host.until { Host.dialog()?.let { "${shadowOf(it).title}" == title } == true })
    return Host.dialog()!!
}

fun AlertDialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) { getButton(which).performClick(); Host.until { true } }

/** The next activity that the app asked to start, waiting for it. */
fun awaitStarted(): Intent {
    var i: Intent? = null
    assertTrue("an activity started", Host.until { shadowOf(app).nextStartedActivity?.also { i = it } != null })
    return i!!
}

fun Intent.isFor(c: Class<*>) = component?.className == c.name

/** The last code that the stand-in "emailed" to [email]. */
fun Backend.code(email: String) = outbox.last { it.startsWith("[mail] to=$email ") }.substringAfter("code=")

/** A direct call to the stand-in, outside the app. */
fun call(method: String, path: String, body: JsonObject? = null, token: String? = null): JsonObject {
    val b = Request.Builder().url(Prefs.base(app) + path)
    token?.let { b.header("Authorization", "Bearer $it") }
    if (method != "GET") b.method(method, (body ?: JsonObject()).toString().toRequestBody("application/json".toMediaType()))
    return Api.client.newCall(b.build()).execute().use {
        com.google.gson.Gson().fromJson(it.body!!.string(), JsonObject::class.java)
    }
}

/** Signs [email] in by password from a device that the account trusts, outside the app, and stores the token. */
fun Backend.signIn(email: String): String {
    val acc = account(email)!!
    acc.devices.add("test-device")
    val t = call("POST", "/api/auds/sign", Backend.obj("email" to email, "pass" to acc.pass, "device_id" to "test-device"))
        .get("token").asString
    Prefs.saveToken(Host.app, t)
    return t
}

/** Each test gets a fresh backend stand-in, with the app pointed at it. */
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: Backend

    @org.junit.Before fun up() { backend = Host.backend(); ImgLoader.clearMem() }
    @org.junit.After fun down() = backend.stop()
}
