/*
 * Runs a Python stub of the API as a child process for Robolectric tests and provides waitUntil,
 * which polls a condition while running the main looper. The constructor blocks until the port
 * taken from api_base_url accepts connections. stop must be called to end the process; it also
 * waits for the process to exit.
 */
package stubs

import android.content.Context
import android.os.Looper
import co.uk.tessuti.R
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.robolectric.Shadows.shadowOf
import java.net.Socket

/**
 * Starts stubs/server.py with stubs/seed.json on the port of the app's API setting.
 */
class StubServer(context: Context, tokenTtl: Double = 3600.0) {
    private val port = context.getString(R.string.api_base_url).toHttpUrl().port
    /**
     * The child's output is discarded, so it never blocks on a full pipe that no one reads.
     */
    private val process = ProcessBuilder("python3", "stubs/server.py", "$port", "stubs/seed.json", "--token-ttl", "$tokenTtl")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()

    init {
        // Connecting and closing a socket shows the server is listening; a refused connection
        // fails inside runCatching and the loop tries again.
        waitUntil { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    fun stop() {
        process.destroy()
        process.waitFor()
    }
}

/**
 * Runs the main looper until condition holds, so that answers from the server reach the app.
 */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // Throws IllegalStateException once 10 seconds pass without the condition holding.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep lets the server process and other threads make progress between looper
        // runs.
        Thread.sleep(10)
    }
}
