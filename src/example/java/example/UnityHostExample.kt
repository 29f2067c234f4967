/*
 * The host's part, as Unity plays it, on the project's real classes under Robolectric: it opens a
 * web view, answers a call from its page, runs actions on it, and records a short clip on the
 * stand-in device. Run it with: mvn -Pexample test
 */
package example

import android.app.Activity
import android.os.Looper
import app.device.StandInDevice
import app.encoder.MediaEncoder
import com.dralanix.uniwebview.internal.obfuscated.*
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import webview.WebViewHolder

@RunWith(RobolectricTestRunner::class)
class UnityHostExample {
    @Test
    fun run() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ChannelDispatcher.handler = object : ChannelMessageHandler {
            override fun onMessage(name: String, data: String): String? {
                val message = JSONObject(data)
                return JSONObject().put("hello", message.getString("action") + " from " + name).toString()
            }
        }

        val holder = WebViewHolder("example")
        shadowOf(holder.webView).performSuccessfulPageLoadClientCallbacks()
        holder.webView.loadUrl("https://example.test/index.html")
        shadowOf(Looper.getMainLooper()).idle()
        println("Loaded ${GetUrlProvider(holder)}; bridge script injected: " +
            shadowOf(holder.webView).lastEvaluatedJavascript.contains("window.uniwebview = {"))

        // What window.uniwebview.call('greet', {n: 1}) hands to native code.
        val sync = shadowOf(holder.webView).getJavascriptInterface("_UniWebViewSyncCall") as SyncCallBridge
        println("The page's call answered: " +
            sync.call("""{"id":"msg_1_1_1","timestamp":1,"action":"greet","data":"{\"n\":1}","messageType":1}"""))

        SetUserAgentAction("ExampleHost/1.0")(holder)
        ApplyViewportAction(320, 240, true)(holder)
        shadowOf(Looper.getMainLooper()).idle()
        println("User agent: ${GetUserAgentProvider(holder)}; view state: ${GetViewStateProvider(holder)}")

        StandInDevice.install()
        val file = File.createTempFile("example", ".mp4")
        val encoder = MediaEncoder(file.path, "video/avc", "", 64, 32, 30f, 1_000_000, 1,
            "audio/mp4a-latm", 1, 48_000, 128_000)
        val frame = ByteBuffer.allocateDirect(64 * 32 * 4)
        while (frame.hasRemaining()) frame.put(0x20).put(0x60.toByte()).put(0xC0.toByte()).put(0xFF.toByte())
        for (i in 0 until 5) {
            encoder.commitFrame(frame, i * 33_333L)
            encoder.commitAudioSamples(FloatArray(1600) { kotlin.math.sin(it / 8f) * 0.5f }, i * 33_333L)
        }
        encoder.signalEndOfStream(null)
        // The drain threads write the rest and finish the file.
        Thread.getAllStackTraces().keys.filter { it.name.endsWith("Encoding Thread") }.forEach { it.join(5_000) }
        println("Recorded ${file.path}: ${file.length()} bytes")
    }
}
