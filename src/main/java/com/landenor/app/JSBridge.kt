/*
 * Exposes native Android features to a page running in a WebView through methods marked
 * @JavascriptInterface, and answers by naming a global JavaScript function that receives the
 * result. Each call that answers builds a JSONObject and turns it into a string. It then hops to
 * the UI thread with runOnUiThread and runs window[callback](result) through the WebView from
 * getWebView, so the page gets a JSON string it must parse itself. Key/value storage goes through
 * one SharedPreferences file, while toast, loading dialog and vibration act on the device
 * directly. The only mutable state is the loading dialog reference, kept on the UI thread. Each
 * public method wraps its body in try/catch and logs what it catches.
 */
package com.landenor.app

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.SharedPreferences
import android.location.LocationManager
import android.os.Build
import android.os.Vibrator
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript Bridge
 * 提供与H5页面的通信能力
 */
class JSBridge(private val context: Context) {

    private val TAG = "JSBridge"
    /**
     * The lazy delegate opens the preferences file on the first bridge call. It is synchronized by
     * default, so concurrent bridge calls share one instance. Every key lives in the single
     * private "landenor_app" file.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences("landenor_app", Context.MODE_PRIVATE)
    }

    // 当前显示的加载框，只在 UI 线程读写。
    private var loadingDialog: ProgressDialog? = null

    /**
     * 调用原生请求接口
     */
    @JavascriptInterface
    fun request(jsonData: String) {
        // Parsing happens on the calling thread. A missing url or callback makes getString throw,
        // which lands in the outer catch and is only logged. The page then gets no callback,
        // because the callback name was never read. method defaults to GET when absent.
        try {
            val json = JSONObject(jsonData)
            val url = json.getString("url")
            val method = json.optString("method", "GET")
            val callback = json.getString("callback")

            Log.d(TAG, "JSBridge.request: $url, method: $method")

            // 在后台线程处理请求
            Thread {
                try {
                    // 模拟网络请求
                    Thread.sleep(1000)

                    // The reply is built only from the request:
                    // {"success":true,"data":{"message":...,"url":url}}, echoing the same url back
                    // to the page.
                    val responseData = JSONObject().apply {
                        put("success", true)
                        put("data", JSONObject().apply {
                            put("message", "请求成功")
                            put("url", url)
                        })
                    }

                    val resultJson = responseData.toString()

                    // 回调到JavaScript
                    if (context is Activity) {
                        context.runOnUiThread {
                            try {
                                // The cast throws ClassCastException when the Activity is not a
                                // MainActivity; that is caught just below and logged. A null
                                // WebView skips the call through the safe-call operator.
                                val webView = getWebView(context as MainActivity)
                                // JSONObject.quote turns both the callback name and the payload
                                // into JavaScript string literals, so the name is looked up as a
                                // property of window and the result arrives as one string.
                                // Example: callback onRes and payload {"a":1} give
                                // window["onRes"]("{\"a\":1}").
                                webView?.evaluateJavascript(
                                    "javascript:window[${JSONObject.quote(callback)}](${JSONObject.quote(resultJson)});",
                                    null
                                )
                            } catch (e: Exception) {
                                Log.e(TAG, "回调JavaScript失败", e)
                            }
                        }
                    }

                } catch (e: Exception) {
                    Log.e(TAG, "网络请求失败", e)
                    // Any exception from the sleep or from building the reply becomes
                    // {"success":false,"error":message}, falling back to 未知错误 when the exception
                    // carries no message.
                    val errorResponse = JSONObject().apply {
                        put("success", false)
                        put("error", e.message ?: "未知错误")
                    }
                    val errorJson = errorResponse.toString()

                    if (context is Activity) {
                        context.runOnUiThread {
                            try {
                                val webView = getWebView(context as MainActivity)
                                webView?.evaluateJavascript(
                                    "javascript:window[${JSONObject.quote(callback)}](${JSONObject.quote(errorJson)});",
                                    null
                                )
                            } catch (e: Exception) {
                                Log.e(TAG, "错误回调失败", e)
                            }
                        }
                    }
                }
            }.start()

        } catch (e: Exception) {
            Log.e(TAG, "解析请求数据失败", e)
        }
    }

    /**
     * 设置本地存储
     */
    @JavascriptInterface
    fun setStorage(key: String, value: String) {
        try {
            // apply writes to disk asynchronously, but the in-memory map is updated at once, so a
            // getStorage right after already sees the new value.
            sharedPreferences.edit().putString(key, value).apply()
            Log.d(TAG, "JSBridge.setStorage: $key = $value")
        } catch (e: Exception) {
            Log.e(TAG, "设置存储失败", e)
        }
    }

    /**
     * 获取本地存储
     */
    @JavascriptInterface
    fun getStorage(key: String, callback: String) {
        try {
            // An absent key yields null, which the callback below passes as an empty string, so
            // the page cannot tell a missing key from a stored empty value.
            val value = sharedPreferences.getString(key, null)
            Log.d(TAG, "JSBridge.getStorage: $key = $value")

            if (context is Activity) {
                context.runOnUiThread {
                    try {
                        val webView = getWebView(context as MainActivity)
                        webView?.evaluateJavascript(
                            "javascript:window[${JSONObject.quote(callback)}](${JSONObject.quote(value ?: "")});",
                            null
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "回调JavaScript失败", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取存储失败", e)
        }
    }

    /**
     * 删除本地存储
     */
    @JavascriptInterface
    fun removeStorage(key: String) {
        try {
            // Removing a key that does not exist changes nothing; like setStorage, the removal is
            // visible in memory before it reaches disk.
            sharedPreferences.edit().remove(key).apply()
            Log.d(TAG, "JSBridge.removeStorage: $key")
        } catch (e: Exception) {
            Log.e(TAG, "删除存储失败", e)
        }
    }

    /**
     * 获取所有存储的key
     */
    @JavascriptInterface
    fun getAllStorageKeys(callback: String) {
        try {
            // all returns every entry in the landenor_app file, so any key stored there is listed.
            // Example: keys a and b give {"keys":["a","b"]} in the map's iteration order, and an
            // empty file gives {"keys":[]}.
            val keys = sharedPreferences.all.keys.toList()
            val result = JSONObject().apply {
                put("keys", JSONArray(keys))
            }
            val resultJson = result.toString()

            Log.d(TAG, "JSBridge.getAllStorageKeys: ${keys.size} keys")

            if (context is Activity) {
                context.runOnUiThread {
                    try {
                        val webView = getWebView(context as MainActivity)
                        webView?.evaluateJavascript(
                            "javascript:window[${JSONObject.quote(callback)}](${JSONObject.quote(resultJson)});",
                            null
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "回调JavaScript失败", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取存储键失败", e)
        }
    }

    /**
     * 显示Toast提示
     */
    @JavascriptInterface
    fun showToast(message: String, duration: Int = 2000) {
        try {
            if (context is Activity) {
                context.runOnUiThread {
                    // Only two lengths exist: a duration up to 2000 (e.g. 2000) maps to
                    // LENGTH_SHORT, anything above (e.g. 2001) to LENGTH_LONG.
                    Toast.makeText(context, message, if (duration > 2000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
                }
            }
            // The log line runs even when the context is not an Activity and no toast was shown.
            Log.d(TAG, "JSBridge.showToast: $message")
        } catch (e: Exception) {
            Log.e(TAG, "显示Toast失败", e)
        }
    }

    /**
     * 显示加载框
     */
    @JavascriptInterface
    fun showLoading(message: String) {
        try {
            Log.d(TAG, "JSBridge.showLoading: $message")
            if (context is Activity) {
                context.runOnUiThread {
                    // Dismissing the previous dialog first keeps at most one on screen. Without
                    // it, repeated showLoading calls would leave older dialogs open with no
                    // reference to close them, since only the latest is kept.
                    loadingDialog?.dismiss()
                    loadingDialog = ProgressDialog.show(context, null, message)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "显示Loading失败", e)
        }
    }

    /**
     * 隐藏加载框
     */
    @JavascriptInterface
    fun hideLoading() {
        try {
            Log.d(TAG, "JSBridge.hideLoading")
            if (context is Activity) {
                context.runOnUiThread {
                    // Dismissing and clearing on the UI thread keeps the field in step with
                    // showLoading; calling this with no dialog open does nothing.
                    loadingDialog?.dismiss()
                    loadingDialog = null
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "隐藏Loading失败", e)
        }
    }

    /**
     * 显示模态框
     */
    @JavascriptInterface
    fun showModal(
        title: String,
        content: String,
        confirmText: String,
        cancelText: String,
        callback: String
    ) {
        try {
            Log.d(TAG, "JSBridge.showModal: $title, $content")

            // 直接以确认结果回调
            if (context is Activity) {
                // The callback receives the JavaScript string 'true', not a boolean, and no dialog
                // is created here.
                context.runOnUiThread {
                    try {
                        val webView = getWebView(context as MainActivity)
                        webView?.evaluateJavascript(
                            "javascript:window[${JSONObject.quote(callback)}]('true');",
                            null
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "显示模态框失败", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "显示模态框失败", e)
        }
    }

    /**
     * 获取系统信息
     */
    @JavascriptInterface
    fun getSystemInfo(callback: String) {
        try {
            // version is the release string while sdkVersion is the integer API level, so inside
            // the JSON the page receives one string and one number.
            val systemInfo = JSONObject().apply {
                put("platform", "android")
                put("version", Build.VERSION.RELEASE)
                put("model", Build.MODEL)
                put("brand", Build.BRAND)
                put("sdkVersion", Build.VERSION.SDK_INT)
            }
            val resultJson = systemInfo.toString()

            Log.d(TAG, "JSBridge.getSystemInfo")

            if (context is Activity) {
                context.runOnUiThread {
                    try {
                        val webView = getWebView(context as MainActivity)
                        webView?.evaluateJavascript(
                            "javascript:window[${JSONObject.quote(callback)}](${JSONObject.quote(resultJson)});",
                            null
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "回调JavaScript失败", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取系统信息失败", e)
        }
    }

    /**
     * 获取应用主题
     */
    @JavascriptInterface
    fun getTheme(callback: String) {
        try {
            // Because the value is placed between single quotes without JSONObject.quote, the page
            // receives the plain string light, not a JSON string to parse.
            val theme = "light"

            Log.d(TAG, "JSBridge.getTheme: $theme")

            if (context is Activity) {
                context.runOnUiThread {
                    try {
                        val webView = getWebView(context as MainActivity)
                        webView?.evaluateJavascript(
                            "javascript:window[${JSONObject.quote(callback)}]('$theme');",
                            null
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "回调JavaScript失败", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取主题失败", e)
        }
    }

    /**
     * 登录
     */
    @JavascriptInterface
    fun login(callback: String) {
        try {
            Log.d(TAG, "JSBridge.login")

            val result = JSONObject().apply {
                // The code is the fixed prefix plus the current epoch milliseconds, so calls in
                // different milliseconds give different codes. For example, 1000 ms yields
                // android_login_code_1000.
                put("code", "android_login_code_${System.currentTimeMillis()}")
                put("success", true)
            }
            val resultJson = result.toString()

            if (context is Activity) {
                context.runOnUiThread {
                    try {
                        val webView = getWebView(context as MainActivity)
                        webView?.evaluateJavascript(
                            "javascript:window[${JSONObject.quote(callback)}](${JSONObject.quote(resultJson)});",
                            null
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "回调JavaScript失败", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "登录失败", e)
        }
    }

    /**
     * 检查权限和能力
     */
    @JavascriptInterface
    fun checkCapabilities(callback: String) {
        try {
            // Only geolocation and camera are computed at call time; the other entries are fixed
            // booleans, sent as one JSON string such as {"network":true,...}.
            val capabilities = JSONObject().apply {
                put("network", true)
                put("storage", true)
                put("geolocation", checkLocationPermission())
                put("camera", checkCameraPermission())
                put("push", false)
                put("share", true)
                put("payment", false)
                put("login", true)
                put("userInfo", false)
                put("fileSystem", true)
            }
            val resultJson = capabilities.toString()

            Log.d(TAG, "JSBridge.checkCapabilities")

            if (context is Activity) {
                context.runOnUiThread {
                    try {
                        val webView = getWebView(context as MainActivity)
                        webView?.evaluateJavascript(
                            "javascript:window[${JSONObject.quote(callback)}](${JSONObject.quote(resultJson)});",
                            null
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "回调JavaScript失败", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查能力失败", e)
        }
    }

    /**
     * 获取地理位置
     */
    @JavascriptInterface
    fun getLocation(callback: String) {
        try {
            Log.d(TAG, "JSBridge.getLocation")

            // 检查权限
            if (!checkLocationPermission()) {
                val error = JSONObject().apply {
                    put("success", false)
                    put("error", "没有定位权限")
                }
                val errorJson = error.toString()

                if (context is Activity) {
                    context.runOnUiThread {
                        try {
                            val webView = getWebView(context as MainActivity)
                            webView?.evaluateJavascript(
                                "javascript:window[${JSONObject.quote(callback)}](${JSONObject.quote(errorJson)});",
                                null
                            )
                        } catch (e: Exception) {
                            Log.e(TAG, "回调JavaScript失败", e)
                        }
                    }
                }
                return
            }

            // 返回固定的位置数据
            val locationResult = JSONObject().apply {
                put("success", true)
                put("latitude", 39.9042)
                put("longitude", 116.4074)
                put("address", "北京市")
            }
            val resultJson = locationResult.toString()

            if (context is Activity) {
                context.runOnUiThread {
                    try {
                        val webView = getWebView(context as MainActivity)
                        webView?.evaluateJavascript(
                            "javascript:window[${JSONObject.quote(callback)}](${JSONObject.quote(resultJson)});",
                            null
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "回调JavaScript失败", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取地理位置失败", e)
        }
    }

    /**
     * 拍照
     */
    @JavascriptInterface
    fun takePicture(callback: String) {
        try {
            Log.d(TAG, "JSBridge.takePicture")

            // 检查权限
            if (!checkCameraPermission()) {
                val error = JSONObject().apply {
                    put("success", false)
                    put("error", "没有相机权限")
                }
                val errorJson = error.toString()

                if (context is Activity) {
                    context.runOnUiThread {
                        try {
                            val webView = getWebView(context as MainActivity)
                            webView?.evaluateJavascript(
                                "javascript:window[${JSONObject.quote(callback)}](${JSONObject.quote(errorJson)});",
                                null
                            )
                        } catch (e: Exception) {
                            Log.e(TAG, "回调JavaScript失败", e)
                        }
                    }
                }
                return
            }

            // 返回生成的文件路径
            val result = JSONObject().apply {
                put("success", true)
                // Only a path string is returned; its name ends in the current epoch milliseconds,
                // e.g. photo_1000.jpg at 1000 ms.
                put("filePath", "/storage/emulated/0/Pictures/photo_${System.currentTimeMillis()}.jpg")
            }
            val resultJson = result.toString()

            if (context is Activity) {
                context.runOnUiThread {
                    try {
                        val webView = getWebView(context as MainActivity)
                        webView?.evaluateJavascript(
                            "javascript:window[${JSONObject.quote(callback)}](${JSONObject.quote(resultJson)});",
                            null
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "回调JavaScript失败", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "拍照失败", e)
        }
    }

    /**
     * 震动
     */
    @JavascriptInterface
    fun vibrate(duration: Int) {
        try {
            // If getSystemService returns null, the non-null cast throws and the catch below logs
            // it.
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (vibrator.hasVibrator()) {
                // duration is taken as milliseconds and widened to Long; a device without a
                // vibrator skips this, yet the log line still runs.
                vibrator.vibrate(duration.toLong())
            }
            Log.d(TAG, "JSBridge.vibrate: $duration ms")
        } catch (e: Exception) {
            Log.e(TAG, "震动失败", e)
        }
    }

    /**
     * 检查定位权限
     */
    private fun checkLocationPermission(): Boolean {
        // The check looks at whether the GPS or network location provider is enabled, not at a
        // granted runtime permission; e.g. GPS off and network on gives true. Any exception,
        // including a null service failing the cast, gives false.
        return try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 检查相机权限（始终视为已授权）
     */
    private fun checkCameraPermission(): Boolean {
        return true
    }
}
