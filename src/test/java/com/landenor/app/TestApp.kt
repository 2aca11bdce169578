package com.landenor.app

import android.os.Looper
import com.landenor.app.stubs.UpdateServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Launches MainActivity as the launcher does, its updater pointed at [baseUrl], and runs it until
 * the update check has ended and the main looper is idle.
 */
fun launchApp(server: UpdateServer, baseUrl: String = server.baseUrl): MainActivity {
    System.setProperty("hotupdate.baseUrl", baseUrl)
    val asked = server.served.size
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline && (server.served.size == asked || updaterRunning())) Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

private fun updaterRunning() = Thread.getAllStackTraces().values.any { stack ->
    stack.any { it.className.startsWith(HotUpdater::class.java.name + "$") }
}
