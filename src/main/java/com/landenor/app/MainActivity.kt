/*
 * Builds the app's one screen: a WebView with JavaScript on and the JSBridge object attached. Its
 * requests and page-finished events are handed to HotUpdater. It then loads the start URL that
 * HotUpdater picks and starts the background update check. The webView property and getWebView
 * give the bridge and the tests access to that view.
 */
package com.landenor.app

import android.app.Activity
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

/**
 * 启动页：全屏 WebView 加载 H5（https://sofa.local），注册 JSBridge，并在后台检查热更新。
 */
class MainActivity : Activity() {

    /**
     * Null until onCreate has built the view; only this class sets it, and others read it through
     * getWebView.
     */
    var webView: WebView? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = WebView(this)
        view.settings.javaScriptEnabled = true
        // Registered before the first loadUrl, so the page's script can find the JSBridge name
        // from its first run.
        view.addJavascriptInterface(JSBridge(this), "JSBridge")
        val assetLoader = HotUpdater.createAssetLoader(this)
        view.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assetLoader.shouldInterceptRequest(request.url)

            override fun onPageFinished(view: WebView, url: String?) {
                // Gives HotUpdater the moment a page has loaded; HotUpdaterTest shows this is when
                // a pending version is marked applied.
                HotUpdater.onPageFinished(view, url)
            }
        }
        setContentView(view)
        webView = view
        // The tests expect assets/www/index.html when the baseline is live and www/index.html once
        // an update is installed.
        view.loadUrl(HotUpdater.resolveLoadUrl(this))

        // 状态消息多来自后台线程，切回主线程再提示用户。
        HotUpdater.checkAndApply(this, view, object : HotUpdater.StatusListener {
            override fun onStatus(message: String) {
                runOnUiThread { Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show() }
            }
        })
    }
}

/** JSBridge 回调 JavaScript 时用到的 WebView。 */
fun getWebView(activity: MainActivity): WebView? = activity.webView
