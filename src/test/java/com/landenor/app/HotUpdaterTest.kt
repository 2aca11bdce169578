/*
 * Runs the hot-update flow end to end against a local UpdateServer. Each test launches
 * MainActivity with launchApp, which waits for the check to end. It then inspects files under
 * filesDir, the saved .update_state.json, the last URL the WebView loaded, the latest toast and
 * the paths the server was asked for. Helpers build bundle folders in a temporary folder, and
 * every server started is closed afterwards.
 */
package com.landenor.app

import com.landenor.app.stubs.UpdateServer
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HotUpdaterTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Every server made by serve is kept here so that stop can close each one after the test,
     * including a failed test.
     */
    private val servers = mutableListOf<UpdateServer>()
    private val filesDir get() = RuntimeEnvironment.getApplication().filesDir

    @After
    fun stop() = servers.forEach { it.close() }

    /**
     * Writes each name/text pair as a file in a fresh temporary folder; UpdateServer zips such a
     * folder into the bundle it serves.
     */
    private fun www(vararg files: Pair<String, String>) = tmp.newFolder().also { dir ->
        files.forEach { (name, text) -> File(dir, name).writeText(text) }
    }

    private fun serve(www: File, version: String, minAppVersion: String? = null, url: String? = null) =
        UpdateServer(www, version, minAppVersion, url).also { servers += it }

    /**
     * Throws when no state file exists, so call it only after a check has written one.
     */
    private fun state() = JSONObject(File(filesDir, ".update_state.json").readText())

    /**
     * The URL the WebView was last told to load; it shows whether the baseline (assets/www) or the
     * installed update (www) is running.
     */
    private fun page(activity: MainActivity) = shadowOf(getWebView(activity)!!).lastLoadedUrl

    @Test
    fun newerBundleIsInstalledAndLoaded() {
        // Version 1.0.0 is treated as the baseline's own, so 1.1.0 counts as newer. It is
        // downloaded, unpacked into filesDir/www and loaded, and the state stays applying with
        // pendingVersion 1.1.0 until its page finishes.
        val activity = launchApp(serve(www("index.html" to "v1.1.0"), "1.1.0"))

        assertEquals("v1.1.0", File(filesDir, "www/index.html").readText())
        assertEquals("https://sofa.local/www/index.html", page(activity))
        assertEquals("applying", state().getString("status"))
        assertEquals("1.1.0", state().getString("pendingVersion"))
        assertEquals("已更新至 1.1.0", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedBundlesKeepTheLiveVersion() {
        File(filesDir, "www").mkdirs()
        File(filesDir, "www/index.html").writeText("live")
        // Serves a different bundle so that another server's version.json can point its url here,
        // where the bytes will not match its sha256.
        val other = serve(www("index.html" to "other"), "1.1.0")
        val slip = tmp.newFile("slip.zip").also { zip ->
            ZipOutputStream(zip.outputStream()).use { zos ->
                for (name in listOf("index.html", "../evil.html")) {
                    zos.putNextEntry(ZipEntry(name))
                    zos.write("x".toByteArray())
                }
            }
        }
        // Four refusals: a checksum mismatch, a url that returns 404, an entry that escapes the
        // folder, and a bundle with no index.html.
        val refused = listOf(
            // sha256 of one bundle, bytes of another
            serve(www("index.html" to "v1.1.0"), "1.1.0", url = other.baseUrl + "bundle-1.1.0.zip"),
            serve(www("index.html" to "v1.1.0"), "1.1.0", url = other.baseUrl + "missing.zip"),
            serve(slip, "1.1.0"),
            serve(www("main.html" to "no index"), "1.1.0"),
        )
        // Each refused bundle must leave the live www files, the loaded page and the failure toast
        // unchanged; ShadowToast.reset keeps one run's toast from passing the next run's check.
        for (server in refused) {
            ShadowToast.reset()
            val activity = launchApp(server)
            assertEquals("热更新失败，继续使用当前版本", ShadowToast.getTextOfLatestToast())
            assertEquals("live", File(filesDir, "www/index.html").readText())
            assertEquals("https://sofa.local/www/index.html", page(activity))
        }
        assertFalse(File(filesDir, "evil.html").exists())
        // No refused attempt may leave a state file behind.
        assertFalse(File(filesDir, ".update_state.json").exists())
    }

    @Test
    fun versionsNotToBeInstalledDownloadNothing() {
        val bundle = www("index.html" to "new")
        val server = serve(bundle, "1.0.0")
        launchApp(server) // the baseline's own version
        launchApp(server, server.baseUrl + "none/") // no version.json
        // The same version and a missing version.json both end silently, with no toast.
        assertEquals(0, ShadowToast.shownToastCount())

        // minAppVersion 9.0.0 is above the app's 1.1.2, so 2.0.0 is refused before any download,
        // and the toast names the current app version.
        val tooNew = serve(bundle, "2.0.0", minAppVersion = "9.0.0")
        launchApp(tooNew)
        assertEquals("需更新 App 版本才能体验新功能（当前 1.1.2）", ShadowToast.getTextOfLatestToast())

        // All three launches fetched only version.json: no bundle was downloaded and no www folder
        // was created.
        assertEquals(listOf("/version.json", "/none/version.json"), server.served)
        assertEquals(listOf("/version.json"), tooNew.served)
        assertFalse(File(filesDir, "www").exists())
    }

    @Test
    fun newerBaselineOutranksAnOlderAppliedPatch() {
        File(filesDir, "www").mkdirs()
        File(filesDir, "www/index.html").writeText("v0.9.0")
        // An applied patch at 0.9.0, which is older than the 1.0.0 baseline.
        File(filesDir, ".update_state.json").writeText("""{"appliedVersion":"0.9.0","status":"applied"}""")
        val server = serve(www("index.html" to "v1.0.0"), "1.0.0")
        val activity = launchApp(server)
        // The launch goes back to the baseline asset even though www holds 0.9.0, and no bundle is
        // fetched because 1.0.0 is the baseline itself.
        assertEquals("https://sofa.local/assets/www/index.html", page(activity))
        assertEquals(listOf("/version.json"), server.served)
    }

    @Test
    fun pendingVersionIsAppliedWhenItsPageFinishesOrAtTheNextCheck() {
        val first = launchApp(serve(www("index.html" to "v1.1.0"), "1.1.0"))
        val webView = getWebView(first)!!
        // Calling the client's onPageFinished, as the real WebView would, promotes 1.1.0 from
        // applying to applied.
        shadowOf(webView).webViewClient.onPageFinished(webView, page(first))
        assertEquals("1.1.0", state().getString("appliedVersion"))
        assertEquals("applied", state().getString("status"))

        // The 1.2.0 page never finishes: the next check promotes it and finds nothing newer.
        val server = serve(www("index.html" to "v1.2.0"), "1.2.0")
        launchApp(server)
        assertEquals("applying", state().getString("status"))
        assertEquals("v1.1.0", File(filesDir, "www.bak/index.html").readText())
        launchApp(server)
        // The second launch promotes the unfinished 1.2.0, finds nothing newer and so asks only
        // for version.json.
        assertEquals("1.2.0", state().getString("appliedVersion"))
        assertEquals("applied", state().getString("status"))
        assertEquals(listOf("/version.json", "/bundle-1.2.0.zip", "/version.json"), server.served)
    }
}
