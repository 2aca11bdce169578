/*
 * Stand-in for the Android device that runs the app: Robolectric hosts it. main() starts the update
 * server stand-in (UpdateServer) for a www folder and version, points HotUpdater at it
 * (hotupdate.baseUrl), launches the manifest's launcher activity and runs it for five seconds,
 * printing what the user is shown (the latest toast), each page the WebView loads and the update state.
 * Usage: RobolectricHost <www folder> <version>
 */
package com.landenor.app.stubs

import android.os.Looper
import com.landenor.app.MainActivity
import com.landenor.app.getWebView
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RobolectricHost {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("launcher: ${launch.component!!.className}")
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val webView = getWebView(activity)!!
        var toasts = 0
        var page: String? = null
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            val url = shadowOf(webView).lastLoadedUrl
            if (url != page) {
                page = url
                println("page: $url")
                // This WebView renders nothing: each page it is given finishes at once.
                shadowOf(webView).webViewClient.onPageFinished(webView, url)
            }
            Thread.sleep(100)
        }
        println("state: ${File(app.filesDir, ".update_state.json").takeIf { it.exists() }?.readText()}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val ok = UpdateServer(File(args[0]), args[1]).use { server ->
                System.setProperty("hotupdate.baseUrl", server.baseUrl)
                println("update server: ${server.baseUrl} serving ${args[1]} from ${args[0]}")
                val result = JUnitCore.runClasses(RobolectricHost::class.java)
                result.failures.forEach { println(it.trace) }
                result.wasSuccessful()
            }
            exitProcess(if (ok) 0 else 1)
        }
    }
}
