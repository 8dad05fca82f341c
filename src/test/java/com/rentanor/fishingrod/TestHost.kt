package com.rentanor.fishingrod

import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Shadows.shadowOf

/**
 * The host's side of the tests: runs the main looper while background work goes on, and stands a
 * mock server at the app's server setting (R.string.server_address, 127.0.0.1:8090).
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
}
