package com.landenor.app

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import com.landenor.app.stubs.UpdateServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // Serves the baseline itself, so the update check ends with nothing to do.
    private val server = UpdateServer(File("src/main/assets/www"), "1.0.0")

    @After
    fun stop() = server.close()

    @Test
    fun launcherOpensFullScreenWebViewWithBridgeAndUpdateCheck() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The manifest must name MainActivity as the launcher activity.
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val activity = launchApp(server)
        val webView = getWebView(activity)!!
        // The WebView is the content frame's first child, so setContentView installed it directly.
        assertSame(webView, activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        // A height of MATCH_PARENT is what full-screen means here.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.layoutParams.height)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("JSBridge") is JSBridge)
        assertEquals("https://sofa.local/assets/www/index.html", shadowOf(webView).lastLoadedUrl)
        // Only version.json was requested, because the served version equals the baseline's.
        assertEquals(listOf("/version.json"), server.served)
    }

    @Test
    fun virtualHostServesBaselineAssetsAndInstalledUpdate() {
        val activity = launchApp(server)
        val webView = getWebView(activity)!!
        val client = shadowOf(webView).webViewClient
        val baseline = client.shouldInterceptRequest(webView, get("https://sofa.local/assets/www/index.html"))!!
        // The baseline URL maps to the packaged assets/www, and the body is compared as text.
        assertEquals(File("src/main/assets/www/index.html").readText(), baseline.data.reader().readText())

        val update = get("https://sofa.local/www/index.html")
        // Before anything is installed, the www path still gets a response object, but one with no
        // data.
        assertNull(client.shouldInterceptRequest(webView, update)!!.data)
        File(activity.filesDir, "www").mkdirs()
        File(activity.filesDir, "www/index.html").writeText("update")
        // Once a file exists under filesDir/www, the same URL serves it without a restart.
        assertEquals("update", client.shouldInterceptRequest(webView, update)!!.data.reader().readText())
    }

    /**
     * A minimal GET request for a main-frame URL, enough for shouldInterceptRequest.
     */
    private fun get(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
