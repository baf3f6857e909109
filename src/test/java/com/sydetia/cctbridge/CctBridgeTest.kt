/*
 * Checks CctBridge's Custom Tabs behaviour by reading the JSON events it sends to Unity. Each test
 * starts from a fresh Robolectric activity, may install the fake browser, calls CctBridge and
 * parses the log lines the UnityPlayer stub writes, and tearDown unbinds afterwards. Binding
 * completes only when the main looper is idled, so tests call idle() at chosen points to compare
 * behaviour before and after the client connects.
 */
package com.sydetia.cctbridge

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.browser.customtabs.CustomTabsService
import com.example.browser.BrowserTabsService
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CctBridgeTest {
    private val url = "https://example.com/"
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // currentActivity is a static stub field, so each test repoints it at its own fresh
        // activity.
        UnityPlayer.currentActivity = activity
    }

    @After
    fun tearDown() = CctBridge.unbind(activity)

    /**
     * Each log line reads "Bridge.OnCctEvent {...}"; cutting at the first space leaves the JSON
     * object, parsed so fields such as type, payload and lastUrl can be read.
     */
    private fun messages() = ShadowLog.getLogsForTag(UnityPlayer.TAG).map { JSONObject(it.msg.substringAfter(' ')) }

    /**
     * Flattens each message to "type payload", e.g. "bind binding:com.example.browser", so whole
     * sequences compare as strings.
     */
    private fun events() = messages().map { "${it.getString("type")} ${it.getString("payload")}" }

    /**
     * Runs queued main-looper tasks; the service connection and navigation callbacks reach
     * CctBridge only when this runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Installing before init lets the bind find a provider, and idling lets it connect; the
     * service is returned for sending navigation events.
     */
    private fun connect(): BrowserTabsService {
        val browser = TestBrowser.install()
        CctBridge.init(activity, "Bridge")
        idle()
        return browser
    }

    @Test
    fun initBindsToTheProvider() {
        TestBrowser.install()
        CctBridge.init(activity, "Bridge")
        assertEquals(listOf("init ok", "bind binding:${TestBrowser.PACKAGE}"), events())
        assertTrue(ShadowLog.getLogsForTag(UnityPlayer.TAG)[0].msg.startsWith("Bridge.OnCctEvent {"))
        idle()
        assertEquals("bind connected:${TestBrowser.PACKAGE}", events().last())
    }

    @Test
    fun initWithoutProviderOrWhenTheBindFails() {
        CctBridge.init(activity, "Bridge")
        assertEquals(listOf("init ok", "bind no_provider"), events())

        TestBrowser.install()
        // From here bindService fails for the Custom Tabs action; two warmups giving two
        // bind_failed events show a failed bind is tried again on the next call.
        shadowOf(activity.application).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        CctBridge.warmup(activity)
        CctBridge.warmup(activity)
        assertEquals(listOf("bind bind_failed", "bind bind_failed"), events().filter { it.endsWith("bind_failed") })
    }

    @Test
    fun warmupNeedsTheConnectedClient() {
        TestBrowser.install()
        CctBridge.init(activity, "Bridge")
        // This warmup runs before idling, so the connection has not arrived and it reports
        // no_client; the one after idle succeeds.
        CctBridge.warmup(activity)
        idle()
        CctBridge.warmup(activity)
        assertEquals(listOf("warmup no_client", "warmup ok"), events().filter { it.startsWith("warmup") })
    }

    @Test
    fun prefetchThroughTheSession() {
        connect()
        CctBridge.prefetch(activity, "ftp://example.com/")
        CctBridge.prefetch(activity, url)
        assertEquals(listOf("prefetch_error bad_url", "prefetch ok"), events().takeLast(2))
    }

    @Test
    fun openLaunchesTheTabAndFinishesTheHost() {
        connect()
        // forceChrome pins the intent to the Chrome package, and finishHostOnLaunch is expected to
        // produce a host remove_task event and a finishing activity.
        CctBridge.open(activity, url, forceChrome = true, finishHostOnLaunch = true)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(url, started.dataString)
        assertEquals("com.android.chrome", started.`package`)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(listOf("open $url", "host remove_task"), events().takeLast(2))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun openFallsBackOrFailsWhenNothingHandlesTheTab() {
        // With activity checks on, starting an intent nothing resolves throws, so open with no
        // browser installed ends in open_error no_browser.
        shadowOf(activity.application).checkActivities(true)
        CctBridge.init(activity, "Bridge")
        CctBridge.open(activity, url)
        assertEquals("open_error no_browser", events().last())

        TestBrowser.install()
        // Chrome is not installed, so the pinned intent fails and open falls back to a plain
        // ACTION_VIEW intent with no package, which the fake browser handles.
        CctBridge.open(activity, url, forceChrome = true)
        assertEquals(listOf("open $url", "fallback ACTION_VIEW"), events().takeLast(2))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertNull(started.`package`)
    }

    @Test
    fun unbindLetsTheNextCallBindAgain() {
        connect()
        CctBridge.unbind(activity)
        // Unbind cleared the client, so warmup starts a new bind and, without idling, still
        // reports no_client.
        CctBridge.warmup(activity)
        assertEquals(listOf("unbind ok", "bind binding:${TestBrowser.PACKAGE}", "warmup no_client"), events().takeLast(3))
    }

    @Test
    fun navigationEventsAreNamed() {
        val browser = connect()
        // Code 4 has no name in the bridge's events, so it is expected as the generic event_4,
        // after the named ones in the order sent.
        listOf(1, 2, 3, 5, 6, 4).forEach(browser::reportNavigation)
        idle()
        assertEquals(
            listOf("navigation_started", "navigation_finished", "navigation_failed", "tab_shown", "tab_hidden", "event_4")
                .map { "nav $it" },
            events().filter { it.startsWith("nav") })
    }

    @Test
    fun messagesEscapeQuotesAndBackslashesAndCarryTheLastUrl() {
        CctBridge.init(activity, "Bridge")
        val odd = "https://example.com/a\"b\\c"
        // The URL holds a quote and a backslash; parsing the message back to the same string shows
        // both were escaped in the JSON.
        CctBridge.open(activity, odd)
        CctBridge.prefetch(activity, "bad")
        val open = messages().first { it.getString("type") == "open" }
        assertEquals(odd, open.getString("payload"))
        // The message from the rejected prefetch of "bad" still carries the URL from open as
        // lastUrl.
        assertEquals(odd, messages().last().getString("lastUrl"))
    }
}
