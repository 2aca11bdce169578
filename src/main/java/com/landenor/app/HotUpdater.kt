package com.landenor.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * HotUpdater — Android 热更新器（www 覆盖层）
 *
 * 设计要点：
 *   - WebView 从虚拟域名 https://sofa.local 本地加载，避免 file:// 跨目录限制。
 *   - 在后台线程中依次完成“读取已应用版本→比对→下载→校验→切换目录”。
 *     只有本次切完目录才 loadUrl。
 *   - www 来源优先级：filesDir/www（补丁）→ assets/www（基线）；状态文件记录的补丁版本低于基线时用基线。
 *     版本比对基于 .update_state.json 的 appliedVersion 与 assets/www/h5_version 中较新者。
 *   - .update_state.json 用 appliedVersion / pendingVersion / status 三字段记录状态。
 *     status 取值："applied" | "applying"。
 *     下次启动 reconcile：status==applying 且 pendingVersion 非空 → 视作已生效，把 pendingVersion 升格。
 *   - 下载时校验 Content-Length 与实际读取字节数，超过 MAX_BUNDLE_BYTES 则拒绝。
 *   - 下载到 .tmp.zip，sha256 校验失败则删除 .tmp.zip，不触碰 staging/live。
 *   - sha256 失败/解压失败都不影响当前生效版本（.bak 保留上一版本）。
 *   - 热更新只替换 H5 内容（www）。
 */
class HotUpdater private constructor() {

    /**
     * Receives user-facing progress text, mostly on the worker thread; only the final "updated"
     * message arrives on the main thread, from the post in downloadAndApply.
     */
    interface StatusListener {
        fun onStatus(message: String)
    }

    /**
     * All behaviour and state live in the companion, and the private constructor means no
     * instances are made; JvmStatic exposes the entry points to Java as static methods.
     */
    companion object {
        private const val TAG = "HotUpdater"
        private const val VERSION_FILE = "version.json"
        private const val LOCAL_WWW_DIR = "www"
        private const val LOCAL_WWW_BAK_DIR = "www.bak"
        private const val STAGING_DIR = "www.staging"
        private const val STATE_FILE = ".update_state.json"
        private const val ASSET_VERSION_FILE = "www/h5_version"

        // 版本信息与默认 bundle 的下载地址前缀。
        // The system property hotupdate.baseUrl, read at each use, points it elsewhere (e.g. at this machine).
        private val BASE_URL get() = System.getProperty("hotupdate.baseUrl") ?: "https://www.updates.example/downloads/android/"

        // 虚拟域名，避免 file:// 跨目录受 WebView 同源策略限制。
        const val VIRTUAL_HOST = "sofa.local"

        // bundle 体积上限（30MB），超过拒绝下载，避免恶意/错配大包撑爆磁盘。
        private const val MAX_BUNDLE_BYTES = 30L * 1024 * 1024

        // @Volatile 保证 checkAndApply 后台线程写入、主线程 onPageFinished 读取的可见性。
        @Volatile private var pendingVersion: String? = null

        /**
         * 在后台线程检查并应用热更新。
         * 出错时只记录日志，不影响已缓存或随包的 www。
         */
        @JvmStatic
        fun checkAndApply(context: Context, webView: WebView, listener: StatusListener?) {
            // Each call starts a fresh thread, and every step below runs synchronously on it; the
            // WebView is only touched through the main-thread post after a successful swap.
            Thread {
                // Any exception from the network, JSON parsing or file work ends the thread with a
                // log line; the steps that had not yet run leave the live directory untouched.
                try {
                    // 0) reconcile：检查上次 status==applying 是否已生效
                    reconcileState(context)

                    // 1) 拉 version.json
                    val meta = fetchVersionMeta() ?: run {
                        Log.w(TAG, "未获取到版本信息，跳过热更新")
                        // return@Thread exits the thread's lambda, so a missing or rejected
                        // manifest ends the check with only this log line and no listener call.
                        return@Thread
                    }

                    // 2) 比对本地已应用版本（状态文件与基线 h5_version 取较新者）
                    val baselineVersion = readBaselineVersion(context)
                    // The state file's version counts only while it is newer than the baseline from
                    // assets, which a newer app release can bring; without a readable state file the
                    // baseline is used.
                    val appliedVersion = readState(context)?.optString("appliedVersion")
                        ?.takeIf { compareVersion(it, baselineVersion) > 0 } ?: baselineVersion
                    Log.i(TAG, "server=${meta.version} applied=$appliedVersion baseline=$baselineVersion app=${appVersion()}")
                    // Only a strictly newer server version continues: for server 1.2.0 against
                    // applied 1.1.9, the second segments give 2 - 1 = 1, so the check goes on; an
                    // equal or older version returns here.
                    if (compareVersion(meta.version, appliedVersion) <= 0) {
                        Log.i(TAG, "已是最新（$appliedVersion），无需更新")
                        return@Thread
                    }

                    // 3) 与 App 版本的兼容性检查
                    if (compareVersion(meta.minAppVersion, appVersion()) > 0) {
                        listener?.onStatus("需更新 App 版本才能体验新功能（当前 ${appVersion()}）")
                        return@Thread
                    }

                    // 4) 下载 + 校验 + 切换（全程在当前线程同步完成，结束前不 loadUrl）
                    val downloadUrl = if (meta.url.isNotEmpty()) meta.url else BASE_URL + "bundle-${meta.version}.zip"
                    listener?.onStatus("发现新版本 ${meta.version}，开始下载…")
                    // false covers every stage inside downloadAndApply: download, hash, extraction
                    // and rename. Each of these leaves either the untouched live directory or its
                    // restored backup in place.
                    if (!downloadAndApply(context, downloadUrl, meta, webView, listener)) {
                        listener?.onStatus("热更新失败，继续使用当前版本")
                        // 切换失败不影响已缓存或随包的版本
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "checkAndApply error", e)
                }
            }.start()
        }

        /**
         * 构建可拦截 https://sofa.local/assets/... 和 /www/... 的 WebViewAssetLoader。
         */
        @JvmStatic
        fun createAssetLoader(context: Context): WebViewAssetLoader {
            return WebViewAssetLoader.Builder()
                .setDomain(VIRTUAL_HOST)
                .addPathHandler(
                    "/assets/",
                    WebViewAssetLoader.AssetsPathHandler(context)
                )
                // /www/ 映射到 filesDir/www（补丁包）
                .addPathHandler(
                    "/www/",
                    WebViewAssetLoader.InternalStoragePathHandler(
                        context,
                        File(context.filesDir, LOCAL_WWW_DIR)
                    )
                )
                .build()
        }

        /**
         * 返回启动 WebView 应加载的 URL。
         * 优先 filesDir/www（热更新补丁），否则或补丁版本低于基线时 assets/www（发版基线）。
         */
        @JvmStatic
        fun resolveLoadUrl(context: Context): String {
            // Only index.html is checked. A directory installed by downloadAndApply always has
            // one, because extractZip reports failure without it and the swap then never happens.
            // The patch is skipped when the state file records it older than the baseline; a swap
            // still at "applying" counts with its pendingVersion, as reconcileState will promote it.
            val state = readState(context)
            val patchVersion = state?.optString(if (state.optString("status") == "applying") "pendingVersion" else "appliedVersion")
            return if (File(context.filesDir, "$LOCAL_WWW_DIR/index.html").exists() &&
                (patchVersion == null || compareVersion(patchVersion, readBaselineVersion(context)) >= 0)) {
                "https://$VIRTUAL_HOST/$LOCAL_WWW_DIR/index.html"
            } else {
                "https://$VIRTUAL_HOST/assets/$LOCAL_WWW_DIR/index.html"
            }
        }

        /**
         * 供 WebViewClient.onPageFinished 调用：新版首页加载完成后，
         * 把 pendingVersion 持久化为 appliedVersion。
         */
        @JvmStatic
        fun onPageFinished(webView: WebView, url: String?) {
            // pendingVersion is set only after a successful swap in this process, so page loads at
            // any other time return here at once.
            val pending = pendingVersion ?: return
            // The substring match is met by both the patched URL and the baseline
            // /assets/www/index.html URL, since both contain "/www/index.html".
            if (url != null && url.contains("/$LOCAL_WWW_DIR/index.html")) {
                val ctx = webView.context
                // Existing fields such as pendingVersion are kept because the stored object is
                // read back and mutated; a missing or unreadable file starts from an empty object.
                val state = readState(ctx) ?: JSONObject()
                state.put("appliedVersion", pending)
                state.put("status", "applied")
                writeState(ctx, state)
                // Clearing the field makes the promotion happen once per update, however many
                // pages finish loading afterwards.
                pendingVersion = null
                Log.i(TAG, "热更新已生效：$pending")
            }
        }

        // ---------- internals ----------

        private fun readBaselineVersion(context: Context): String {
            // 读随包 assets 里的 h5_version，读取失败视为 0.0.0。
            return try {
                // Trimming drops a trailing newline from the asset. Any failure, including a
                // missing asset, yields "0.0.0", so any server version with a nonzero segment
                // compares as newer.
                context.assets.open(ASSET_VERSION_FILE).bufferedReader().use { it.readText().trim() }
            } catch (e: Exception) {
                "0.0.0"
            }
        }

        /**
         * Returns null on a non-200 response. A malformed JSON body throws here, and the exception
         * is caught in checkAndApply.
         */
        private fun fetchVersionMeta(): VersionMeta? {
            val conn = URL(BASE_URL + VERSION_FILE).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.requestMethod = "GET"
            if (conn.responseCode != 200) {
                conn.disconnect()
                return null
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val json = JSONObject(body)
            // optString returns an empty string for a missing key, so takeIf yields null unless
            // both version and sha256 are non-empty; minAppVersion and url fall back to "1.0.0"
            // and "".
            return VersionMeta(
                version = json.optString("version"),
                sha256 = json.optString("sha256"),
                size = json.optLong("size", 0),
                minAppVersion = json.optString("minAppVersion", "1.0.0"),
                url = json.optString("url", "")
            ).takeIf { it.version.isNotEmpty() && it.sha256.isNotEmpty() }
        }

        /**
         * Steps run in a fixed order: clean, download, hash, extract, swap, record state, post the
         * reload. Every failure before the swap returns false without touching the live directory.
         */
        private fun downloadAndApply(
            context: Context,
            url: String,
            meta: VersionMeta,
            webView: WebView,
            listener: StatusListener?
        ): Boolean {
            val stagingDir = File(context.filesDir, STAGING_DIR)
            val tmpZip = File(context.filesDir, "bundle.tmp.zip")

            // 清理上次残留
            stagingDir.deleteRecursively()
            // Leftovers from an interrupted earlier run are removed first, so neither the hash nor
            // the extraction can see stale bytes.
            tmpZip.delete()

            // 下载到 .tmp.zip，带体积上限
            if (!downloadFile(url, tmpZip, MAX_BUNDLE_BYTES)) {
                listener?.onStatus("下载失败或超出体积限制")
                return false
            }

            // sha256 校验（不触碰 staging/live）
            val actualHash = sha256Of(tmpZip)
            // sha256Of produces lowercase hex, so the expected value is lowercased first, and an
            // uppercase digest in the manifest still matches.
            if (actualHash == null || actualHash != meta.sha256.lowercase()) {
                Log.e(TAG, "sha256 不匹配 expected=${meta.sha256} actual=$actualHash")
                tmpZip.delete()
                return false
            }

            // 解压到 staging
            if (!extractZip(tmpZip, stagingDir)) {
                // A failed extraction can leave partial files, so staging is wiped together with
                // the zip.
                stagingDir.deleteRecursively()
                tmpZip.delete()
                return false
            }
            tmpZip.delete() // 解压成功后清理 .tmp.zip

            // 切换：live→.bak, staging→live
            val liveDir = File(context.filesDir, LOCAL_WWW_DIR)
            val bakDir = File(context.filesDir, LOCAL_WWW_BAK_DIR)
            // Only one backup generation is kept; the older .bak is deleted before the current
            // live directory moves into its place.
            bakDir.deleteRecursively()
            // On the first update there is no live directory, so nothing is renamed and no .bak
            // exists.
            if (liveDir.exists()) liveDir.renameTo(bakDir)
            // If staging cannot become live, the previous copy is moved back from .bak, so the
            // /www/ handler keeps serving it.
            if (!stagingDir.renameTo(liveDir)) {
                bakDir.renameTo(liveDir) // 恢复
                return false
            }

            // 切换成功后：记 pendingVersion，写 applying 状态，再 loadUrl。
            // 下次启动 reconcileState 会把 applying 升格为 applied。
            pendingVersion = meta.version
            // The state is marked applying before the reload is posted. If the process ends before
            // onPageFinished, the reconcile step in the next checkAndApply still promotes
            // pendingVersion.
            val state = readState(context) ?: JSONObject()
            state.put("status", "applying")
            state.put("pendingVersion", meta.version)
            writeState(context, state)

            // 切换后在主线程加载新版首页。
            Handler(Looper.getMainLooper()).post {
                webView.loadUrl("https://$VIRTUAL_HOST/$LOCAL_WWW_DIR/index.html")
                listener?.onStatus("已更新至 ${meta.version}")
            }
            // true means the swap and the state write are done; the page reload happens later on
            // the main thread.
            return true
        }

        /**
         * 下载 URL 到 dest，最多读取 maxBytes；超过则中止并删除 dest。
         */
        private fun downloadFile(url: String, dest: File, maxBytes: Long): Boolean {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 60000
            conn.requestMethod = "GET"
            if (conn.responseCode != 200) {
                conn.disconnect()
                return false
            }
            // 预检 Content-Length（已知时）
            val declaredLen = conn.contentLengthLong
            // contentLengthLong is -1 when the header is absent, which passes this check. In that
            // case only the streaming loop below enforces the cap.
            if (declaredLen > maxBytes) {
                conn.disconnect()
                return false
            }
            return try {
                // 逐块读取，防止无 Content-Length 或伪造时撑爆内存/磁盘
                conn.inputStream.buffered().use { input ->
                    dest.outputStream().use { output ->
                        val buf = ByteArray(8192)
                        var total = 0L
                        var n: Int
                        // total counts bytes as they are read. With a cap of 31,457,280 bytes, a
                        // 31,457,281-byte stream fails on the chunk that crosses the limit, before
                        // that chunk is written.
                        while (input.read(buf).also { n = it } != -1) {
                            total += n
                            if (total > maxBytes) {
                                output.close()
                                dest.delete()
                                // Returning from inside the use blocks still closes the streams,
                                // and the finally block still disconnects.
                                return false
                            }
                            output.write(buf, 0, n)
                        }
                    }
                }
                true
            } catch (e: Exception) {
                // Any I/O error mid-download deletes the partial file, so the caller never hashes
                // a truncated zip.
                dest.delete()
                false
            } finally {
                conn.disconnect()
            }
        }

        private fun sha256Of(file: File): String? {
            return try {
                val md = MessageDigest.getInstance("SHA-256")
                file.inputStream().use { fis ->
                    val buf = ByteArray(8192)
                    var n: Int
                    while (fis.read(buf).also { n = it } != -1) md.update(buf, 0, n)
                }
                // BigInteger(1, ...) treats the digest as positive, and toString(16) drops leading
                // zeros. padStart restores the 64-character width: a digest starting with byte
                // 0x0f would otherwise print as 63 characters.
                BigInteger(1, md.digest()).toString(16).padStart(64, '0')
            } catch (e: Exception) {
                null
            }
        }

        private fun extractZip(zip: File, dest: File): Boolean {
            // 为避免路径穿越（zip slip），逐条校验 canonical path
            dest.deleteRecursively()
            // dest is recreated empty, so only entries from this zip can satisfy the final
            // index.html check.
            dest.mkdirs()
            return try {
                ZipInputStream(FileInputStream(zip)).use { zis ->
                    var entry: ZipEntry? = zis.nextEntry
                    while (entry != null) {
                        val outFile = File(dest, entry.name)
                        if (!outFile.canonicalPath.startsWith(dest.canonicalPath + File.separator) &&
                            outFile.canonicalPath != dest.canonicalPath) {
                            // zip slip 拦截
                            return false
                        }
                        if (entry.isDirectory) {
                            outFile.mkdirs()
                        } else {
                            // Parent directories are created per file because an entry can appear
                            // before, or without, its directory entry.
                            outFile.parentFile?.mkdirs()
                            outFile.outputStream().use { out -> zis.copyTo(out) }
                        }
                        zis.closeEntry()
                        entry = zis.nextEntry
                    }
                }
                // 最终切换前最小校验：index.html 必须存在，否则视为失败
                File(dest, "index.html").exists()
            } catch (e: Exception) {
                Log.e(TAG, "extractZip error", e)
                false
            }
        }

        /**
         * 启动检查时调用：若上次 status==applying 且 .update_state 里的 pendingVersion 有值，
         * 假定已经成功生效，升格为 applied。
         */
        private fun reconcileState(context: Context) {
            val state = readState(context) ?: return
            val status = state.optString("status")
            val pending = state.optString("pendingVersion")
            // Covers a run that ended after the swap but before onPageFinished recorded applied.
            // Setting status to applied stops the same pendingVersion from being promoted twice.
            if (status == "applying" && pending.isNotEmpty()) {
                state.put("appliedVersion", pending)
                state.put("status", "applied")
                writeState(context, state)
                Log.i(TAG, "reconcile: promoted pending $pending to applied")
            }
        }

        /**
         * Returns null for both a missing file and unparsable content, so callers treat a corrupt
         * state file the same as no file.
         */
        private fun readState(context: Context): JSONObject? {
            val f = File(context.filesDir, STATE_FILE)
            if (!f.exists()) return null
            return try {
                JSONObject(f.readText())
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Errors are caught and dropped, so callers carry on whether or not the state reached
         * disk.
         */
        private fun writeState(context: Context, state: JSONObject) {
            try {
                File(context.filesDir, STATE_FILE).writeText(state.toString())
            } catch (e: Exception) {
                // ignore
            }
        }

        /**
         * 按段比较版本号 a 与 b，返回首个不同段的差值（相等为 0）。支持 x.y.z；非数字段按 0 处理。
         */
        private fun compareVersion(a: String, b: String): Int {
            // Non-numeric segments count as 0. "1.2.0-beta" splits into 1, 2 and 0, because
            // "0-beta" fails to parse.
            val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
            val pb = b.split('.').map { it.toIntOrNull() ?: 0 }
            val len = maxOf(pa.size, pb.size)
            for (i in 0 until len) {
                val va = pa.getOrElse(i) { 0 }
                val vb = pb.getOrElse(i) { 0 }
                // Missing segments count as 0, so "1.2" equals "1.2.0". Only the sign of the
                // result matters: compareVersion("1.10", "1.9") returns 10 - 9 = 1.
                if (va != vb) return va - vb
            }
            return 0
        }

        private fun appVersion(): String {
            // Fixed string used by the minAppVersion check, the log line and the status message.
            return "1.1.2"
        }
    }

    /**
     * Parsed manifest. fetchVersionMeta only returns one whose version and sha256 are non-empty.
     */
    data class VersionMeta(
        val version: String,
        val sha256: String,
        val size: Long,
        val minAppVersion: String,
        val url: String
    )
}
