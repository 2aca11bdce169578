/*
 * Calls each JSBridge method the way page script would, on the object MainActivity registered.
 * Each result is read back from the last javascript: URL the WebView was asked to evaluate. answer
 * splits that script into the callback name and the raw argument; answerJson also unquotes the
 * argument and parses it as JSON. The activity runs against a server offering the baseline
 * version, so no update gets in the way.
 */
package com.landenor.app

import android.app.ProgressDialog
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import android.os.Vibrator
import android.webkit.WebView
import com.landenor.app.stubs.UpdateServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Calls the bridge as the page does: on the object that MainActivity registered on its WebView. */
@RunWith(RobolectricTestRunner::class)
class JSBridgeTest {

    /**
     * Serves the packaged assets as version 1.0.0, so the launch check finds nothing to install.
     */
    private val server = UpdateServer(File("src/main/assets/www"), "1.0.0")
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: JSBridge

    @Before
    fun launch() {
        activity = launchApp(server)
        webView = getWebView(activity)!!
        // The same instance the page would call, not a new JSBridge.
        bridge = shadowOf(webView).getJavascriptInterface("JSBridge") as JSBridge
    }

    @After
    fun stop() = server.close()

    /** The callback named in the last script that the bridge handed to the WebView, and its argument. */
    private fun answer(): Pair<String, String> {
        val js = shadowOf(webView).lastEvaluatedJavascript
        // Expects javascript:window["name"](arg); where the name is a quoted JSON string ending at
        // the first "]( and the argument runs to the final );. For example,
        // window["onItems"]("{\"a\":1}"); yields onItems and "{\"a\":1}".
        val match = Regex("""^javascript:window\[(".*?")]\((.*)\);$""").find(js)!!
        // JSONTokener turns the quoted name into a plain string, undoing any escapes.
        return JSONTokener(match.groupValues[1]).nextValue() as String to match.groupValues[2]
    }

    /** The argument of the last callback, a JSON document quoted as a string. */
    private fun answerJson(callback: String): JSONObject {
        val (name, argument) = answer()
        assertEquals(callback, name)
        // The argument is a JSON string literal whose content is itself a JSON document, so it is
        // decoded twice.
        return JSONObject(JSONTokener(argument).nextValue() as String)
    }

    @Test
    fun requestAnswersAboutASecondLater() {
        // Malformed JSON must lead to no callback; only the second request gets an answer.
        bridge.request("not json")
        bridge.request("""{"url":"https://api.example/items","callback":"onItems"}""")
        shadowOf(Looper.getMainLooper()).idle()
        // The answer is not posted right away, so after idling there is still no script.
        assertNull(shadowOf(webView).lastEvaluatedJavascript)

        // Polls for up to five seconds, idling the main looper each round so that a callback
        // posted from another thread can run.
        val deadline = System.currentTimeMillis() + 5_000
        while (shadowOf(webView).lastEvaluatedJavascript == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val result = answerJson("onItems")
        assertTrue(result.getBoolean("success"))
        assertEquals("https://api.example/items", result.getJSONObject("data").getString("url"))
    }

    @Test
    fun storage() {
        bridge.setStorage("a", "1")
        bridge.setStorage("b", "2")
        bridge.getStorage("a", "got")
        // A stored value comes back as a double-quoted JS string, "1"; a missing key gives an
        // empty string.
        assertEquals("got" to "\"1\"", answer())
        bridge.getStorage("missing", "got")
        assertEquals("got" to "\"\"", answer())

        bridge.removeStorage("b")
        bridge.getAllStorageKeys("keys")
        // After b is removed only a remains; the keys array is compared as JSON text.
        assertEquals(JSONArray(listOf("a")).toString(), answerJson("keys").getJSONArray("keys").toString())
    }

    @Test
    fun showToast() {
        bridge.showToast("hello", 2000)
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun showLoadingThenHideLoading() {
        bridge.showLoading("loading…")
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        // A ProgressDialog shows the given message, and hideLoading dismisses that same instance.
        assertTrue(dialog.isShowing)
        assertEquals("loading…", shadowOf(dialog).message)

        bridge.hideLoading()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun showModalConfirms() {
        bridge.showModal("title", "content", "OK", "Cancel", "modal")
        // The callback is evaluated right after the call with the single-quoted literal 'true'; no
        // button is pressed here.
        assertEquals("modal" to "'true'", answer())
    }

    @Test
    fun deviceFactsThemeAndCapabilities() {
        bridge.getSystemInfo("info")
        val info = answerJson("info")
        assertEquals("android", info.getString("platform"))
        assertEquals(35, info.getInt("sdkVersion"))

        bridge.getTheme("theme")
        // The theme also comes back as a single-quoted literal.
        assertEquals("theme" to "'light'", answer())

        bridge.checkCapabilities("caps")
        val caps = answerJson("caps")
        assertTrue(caps.getBoolean("network"))
        assertFalse(caps.getBoolean("payment"))
        // The capability map holds exactly 10 entries, with network true and payment false.
        assertEquals(10, caps.length())
    }

    @Test
    fun loginGivesAFreshCode() {
        bridge.login("login")
        val result = answerJson("login")
        assertTrue(result.getBoolean("success"))
        // Only the prefix is fixed; the rest of the code varies from call to call.
        assertTrue(result.getString("code").startsWith("android_login_code_"))
    }

    @Test
    fun locationFollowsTheLocationSetting() {
        val locations = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // With GPS enabled, the bridge answers with fixed coordinates.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        bridge.getLocation("where")
        val found = answerJson("where")
        assertEquals(39.9042, found.getDouble("latitude"), 0.0)
        assertEquals(116.4074, found.getDouble("longitude"), 0.0)

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        bridge.getLocation("where")
        // With both the GPS and network providers off, it answers with an error field instead of
        // coordinates.
        assertEquals("没有定位权限", answerJson("where").getString("error"))
    }

    @Test
    fun takePictureGivesANewPhotoPath() {
        bridge.takePicture("photo")
        val result = answerJson("photo")
        // The path sits under /storage/emulated/0/Pictures with a digits-only part, for example
        // photo_123.jpg.
        assertTrue(result.getString("filePath").matches(Regex("/storage/emulated/0/Pictures/photo_\\d+\\.jpg")))
    }

    @Test
    fun vibrate() {
        bridge.vibrate(300)
        // The Vibrator shadow records the requested duration.
        assertEquals(300, shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds)
    }
}
