package com.rentanor.fishingrod

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * The host's side of the tests: runs the main looper while background work goes on, and stands a
 * mock server at the app's server setting (R.string.server_address, 127.0.0.1:8090), sets the
 * network and makes real apks.
 */
object TestHost {

    /** Runs the main looper until [done] holds or [timeoutMs] passes; returns [done]. */
    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return done()
    }

    /** A mock server at the app's server address, answering with [dispatcher]. */
    fun server(dispatcher: Dispatcher): MockWebServer {
        // another run on this machine may hold the port for a while: wait for it
        val deadline = System.currentTimeMillis() + 120000
        while (true) {
            val server = MockWebServer()
            server.setDispatcher(dispatcher)
            try {
                server.start(java.net.InetAddress.getByName("127.0.0.1"), 8090)
                return server
            } catch (e: java.net.BindException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(500)
            }
        }
    }

    /** Sets the active network: a ConnectivityManager.TYPE_*, or null for none. */
    fun network(type: Int?) = shadowOf(App.instance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .setActiveNetworkInfo(type?.let { ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED) })

    /** A real apk made by Debian's aapt from [manifest], with [padKb] KB of asset to make it bigger. */
    fun apk(manifest: String, padKb: Int = 0): File {
        val dir = createTempDir("apk")
        File(dir, "AndroidManifest.xml").writeText(manifest)
        File(dir, "assets").mkdir()
        File(dir, "assets/pad").writeBytes(ByteArray(padKb * 1024).also { Random(1).nextBytes(it) })
        val p = ProcessBuilder("/usr/bin/aapt", "package", "-M", "$dir/AndroidManifest.xml", "-A", "$dir/assets",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$dir/a.apk").inheritIO().start()
        check(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0)
        return File(dir, "a.apk")
    }
}
