/*
 * These Robolectric tests drive a WebViewHolder named "main" inside a real activity, then check
 * what the host receives and what the page is sent. open() points UnityPlayer.currentActivity at
 * the activity and installs a ChannelDispatcher handler. That handler appends each (name, data)
 * pair to calls and returns whatever answer yields, so a test sets the host's reply by reassigning
 * answer. close() clears the handler and the debug flag, because both are global and would
 * otherwise leak into later tests.
 */
package webview

import android.app.Activity
import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dralanix.uniwebview.internal.obfuscated.*
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebViewHolderTest {
    /**
     * Tests compare this whole list, so they rely on JUnit creating a fresh instance, and an empty
     * list, for each test.
     */
    private val calls = mutableListOf<Pair<String, String>>()
    /**
     * Reassigned per test; a throwing lambda simulates a host failure inside onMessage.
     */
    private var answer: () -> String? = { null }
    private lateinit var activity: Activity
    private lateinit var holder: WebViewHolder

    @Before
    fun open() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        ChannelDispatcher.handler = object : ChannelMessageHandler {
            override fun onMessage(name: String, data: String): String? {
                calls += name to data
                return answer()
            }
        }
        holder = WebViewHolder("main")
        // Idling runs anything the holder posted to the main looper, so the view tree is settled
        // before any test inspects it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun close() {
        ChannelDispatcher.handler = null
        DebugSettings.debugEnabled = false
    }

    /**
     * Looks up the object registered with addJavascriptInterface under that name; null if none was
     * registered.
     */
    private fun bridge(name: String) = shadowOf(holder.webView).getJavascriptInterface(name)

    @Test
    fun finishedPageLoadInjectsScriptIntoTheViewInTheActivity() {
        assertTrue(bridge("_UniWebViewChannelMessageHandler") is AsyncMessageBridge)
        assertTrue(bridge("_UniWebViewSyncCall") is SyncCallBridge)
        assertSame(activity.findViewById<ViewGroup>(android.R.id.content), holder.view.parent)

        // Makes the shadow fire the client's page-load callbacks on the next loadUrl, which is
        // what triggers the script injection checked below.
        shadowOf(holder.webView).performSuccessfulPageLoadClientCallbacks()
        holder.webView.loadUrl("https://page.test/")
        // The injected script is evaluated through the looper, so it only appears after idling.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(holder.webView).lastEvaluatedJavascript.startsWith("\nwindow.uniwebview = {"))
        assertEquals("https://page.test/", GetUrlProvider(holder))
    }

    @Test
    fun syncCallAnswersWithTheHostsResultNullOrTheError() {
        val sync = bridge("_UniWebViewSyncCall") as SyncCallBridge
        answer = { """{"a":1}""" }
        // The host's JSON is not merged in: {"a":1} becomes the escaped string value of "result".
        assertEquals("""{"result":"{\"a\":1}"}""", sync.call("""{"action":"get"}"""))
        assertEquals(listOf("main" to """{"action":"get"}"""), calls)

        answer = { null }
        // A null host answer yields null itself, with no envelope.
        assertNull(sync.call("{}"))

        answer = { throw IllegalStateException("boom") }
        // A thrown exception is turned into an error envelope carrying its message, not rethrown
        // into the page.
        assertEquals("""{"error": "Failed to process message: boom"}""", sync.call("{}"))
    }

    @Test
    fun sentMessageReachesTheHostAndAFailureIsLogged() {
        val async = bridge("_UniWebViewChannelMessageHandler") as AsyncMessageBridge
        async.postMessage("""{"action":"ping"}""")
        assertEquals(listOf("main" to """{"action":"ping"}"""), calls)

        answer = { throw IllegalStateException("down") }
        async.postMessage("{}")
        // postMessage swallows the failure and logs it under the "UniWebView" tag instead.
        assertEquals("Failed to process channel message: down", ShadowLog.getLogsForTag("UniWebView").last().msg)
    }

    @Test
    fun answerToARequestSettlesItInThePage() {
        UniWebViewBridgeScript.sendResponse(holder.webView, "msg_1_2_3", """{"ok":true}""", false)
        shadowOf(Looper.getMainLooper()).idle()
        // The id is quoted, the payload is inserted as raw JSON and the flag as a literal.
        assertEquals("""window.uniwebview._handleResponse("msg_1_2_3", {"ok":true}, false);""",
            shadowOf(holder.webView).lastEvaluatedJavascript)
    }

    @Test
    fun holderActionsAndProviders() {
        // With true the height is the explicit 100; with false it falls back to MATCH_PARENT.
        ApplyViewportAction(200, 100, true)(holder)
        assertEquals(200, holder.webView.layoutParams.width)
        assertEquals(100, holder.webView.layoutParams.height)
        ApplyViewportAction(200, 100, false)(holder)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, holder.webView.layoutParams.height)

        SetUserAgentAction("Agent/1")(holder)
        assertEquals("Agent/1", GetUserAgentProvider(holder))
        SetAllowFileAccessAction(false)(holder)
        SetAllowFileAccessFromFileUrlsAction(true)(holder)
        assertFalse(holder.webView.settings.allowFileAccess)
        assertTrue(holder.webView.settings.allowFileAccessFromFileURLs)
        SetVerticalScrollBarAction(false)(holder)
        assertFalse(holder.webView.isVerticalScrollBarEnabled)

        val now = SystemClock.uptimeMillis()
        val touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0)
        SetBooleanFlagAction(false)(holder)
        // While the flag is false the view consumes touches; setting it true makes dispatch report
        // them unhandled.
        assertTrue(holder.webView.dispatchTouchEvent(touch))
        SetBooleanFlagAction(true)(holder)
        assertFalse(holder.webView.dispatchTouchEvent(touch))

        val state = GetViewStateProvider(holder) as WebViewHolder.ViewState
        assertTrue(state.shown)
        assertEquals(holder.view.width, state.width)
        assertTrue(state.height > 0)

        CaptureBitmapAction(Rect(0, 0, 30, 20))(holder)
        val snapshot = holder.snapshot!!
        assertEquals(30, snapshot.width)
        assertEquals(20, snapshot.height)
        // An empty rect (zero width and height) captures nothing and keeps the previous bitmap.
        CaptureBitmapAction(Rect(5, 5, 5, 5))(holder)
        assertSame(snapshot, holder.snapshot)
    }

    @Test
    fun debugLinesOnlyWhileTheDebugFlagIsOn() {
        ShadowLog.clear()
        // Dropped, since debug logging is still off; CRITICAL below is logged even with the flag
        // off.
        UniWebViewLogger.log("hidden %s", 1)
        SetDebugFlagAction(true)()
        UniWebViewLogger.log("shown %s", 2)
        SetDebugFlagAction(false)()
        UniWebViewLogger.log(LogLevel.CRITICAL) { "always" }
        assertEquals(listOf("shown 2", "always"), ShadowLog.getLogsForTag("UniWebView").map { it.msg })
    }

    @Test
    fun pendingCallbackRunsByItsId() {
        var runs = 0
        PendingCallback.callbacks["cb"] = PendingCallback { runs++ }
        RunPendingCallbackAction("cb")()
        // An unknown id runs nothing, so the count stays at 1.
        RunPendingCallbackAction("other")()
        assertEquals(1, runs)
    }

    @Test
    fun keyboardShrinksTheViewToTheVisibleAreaAndHidingItRestores() {
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        val fullHeight = holder.view.rootView.height
        val top = IntArray(2).also { holder.view.getLocationOnScreen(it) }[1]
        val params = holder.view.layoutParams as FrameLayout.LayoutParams
        // The first layout pass only records the baseline height to compare against.
        holder.view.viewTreeObserver.dispatchOnGlobalLayout() // records the baseline

        display.setHeight(fullHeight / 2)
        holder.view.viewTreeObserver.dispatchOnGlobalLayout()
        // The view shrinks to the visible area below its top; for example, with fullHeight 1000
        // and top 50 it becomes 450.
        assertEquals(fullHeight / 2 - top, params.height)

        display.setHeight(fullHeight + top)
        holder.view.viewTreeObserver.dispatchOnGlobalLayout()
        // Display height minus top again equals fullHeight, the baseline, so the original size is
        // restored.
        assertEquals(fullHeight, params.height)
    }

    @Test
    fun appInfoProvidersReadTheCurrentActivitysPackageManager() {
        assertEquals(activity.packageName, (CurrentActivityInfoProvider() as android.content.pm.PackageInfo).packageName)
        // No installed service handles the custom tabs action yet, so the provider finds nothing.
        assertNull(ServicePackageProvider())

        val service = ComponentName("com.browser", "com.browser.TabsService")
        val packageManager = shadowOf(activity.packageManager)
        packageManager.addServiceIfNotPresent(service)
        packageManager.addIntentFilterForService(service, IntentFilter("android.support.customtabs.action.CustomTabsService"))
        // Once a service declares that action, the provider returns the service's package.
        assertEquals("com.browser", ServicePackageProvider())
    }
}
