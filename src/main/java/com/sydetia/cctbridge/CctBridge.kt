/*
 * Lets Unity code open http and https links in a Custom Tab, warm up and prefetch through a bound
 * Custom Tabs service, and reports each step back as a small JSON message. Calls from Unity enter
 * through init, warmup, prefetch and open, and each of these first calls bind. bind connects once
 * to a provider, and the connection callback later fills the shared client and session. init must
 * run first, because until it stores a receiver name, send drops every event. unbind clears the
 * shared state so that a later call can bind again.
 */
package com.sydetia.cctbridge

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import com.unity3d.player.UnityPlayer

object CctBridge {
    private const val CHROME_PACKAGE = "com.android.chrome"

    private var client: CustomTabsClient? = null
    private var session: CustomTabsSession? = null
    private var connection: CustomTabsServiceConnection? = null

    /**
     * While this is blank, send returns without sending, so any event raised before init is lost.
     */
    private var unityReceiverObject: String = ""
    private var unityReceiverMethod: String = "OnCctEvent"

    /**
     * Every event carries this as lastUrl. It stays empty until open accepts a URL.
     */
    private var lastOpenedUrl: String = ""

    @JvmStatic
    @JvmOverloads
    fun init(activity: Activity, unityGameObjectName: String, unityMethodName: String = "OnCctEvent") {
        unityReceiverObject = unityGameObjectName
        unityReceiverMethod = unityMethodName
        // The init event goes out before bind, so Unity sees it ahead of the bind events.
        send("init", "ok")
        bind(activity.applicationContext, preferChrome = false)
    }

    @JvmStatic
    @JvmOverloads
    fun warmup(activity: Activity, preferChrome: Boolean = false) {
        bind(activity.applicationContext, preferChrome)
        // Binding completes through a later callback, so on a first call client may still be null
        // here and the event reads no_client.
        client?.warmup(0)
        send("warmup", if (client != null) "ok" else "no_client")
    }

    @JvmStatic
    @JvmOverloads
    fun prefetch(activity: Activity, url: String, preferChrome: Boolean = false) {
        if (!isHttpUrl(url)) {
            send("prefetch_error", "bad_url")
            return
        }
        bind(activity.applicationContext, preferChrome)
        // A null session gives false here, so the event reads failed.
        val ok = getSession()?.mayLaunchUrl(Uri.parse(url), null, null) ?: false
        send("prefetch", if (ok) "ok" else "failed")
    }

    @JvmStatic
    @JvmOverloads
    fun open(
        activity: Activity,
        url: String,
        forceChrome: Boolean = false,
        addDefaultShare: Boolean = false,
        finishHostOnLaunch: Boolean = false
    ) {
        if (!isHttpUrl(url)) {
            send("open_error", "bad_url")
            return
        }
        // This is stored before the launch, so the open event and later navigation events carry
        // the new URL.
        lastOpenedUrl = url

        val builder = CustomTabsIntent.Builder(getSession())
            .enableUrlBarHiding()
            .setShowTitle(false)
            .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
            .setToolbarColor(Color.BLACK)
            .setNavigationBarColor(Color.BLACK)

        if (addDefaultShare) {
            builder.setShareState(CustomTabsIntent.SHARE_STATE_ON)
        }

        val customTabsIntent = builder.build()
        if (forceChrome) {
            // If Chrome is not installed, the launch throws ActivityNotFoundException, which leads
            // to the plain VIEW fallback below.
            customTabsIntent.intent.`package` = CHROME_PACKAGE
        }

        // NEW_TASK starts the browser in its own task, apart from the host task that removeAppTask
        // may end.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        try {
            // The open event is sent before the launch, so an error event can follow it if the
            // launch throws.
            send("open", url)
            customTabsIntent.launchUrl(activity, Uri.parse(url))
            if (finishHostOnLaunch) {
                send("host", "remove_task")
                removeAppTask(activity)
            }
        } catch (e: ActivityNotFoundException) {
            // No Custom Tabs handler: fall back to a plain VIEW intent
            try {
                // The fallback ignores forceChrome and the session, so any app that handles VIEW
                // for the URL may open it.
                send("fallback", "ACTION_VIEW")
                val view = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                activity.startActivity(view)
                if (finishHostOnLaunch) {
                    send("host", "remove_task")
                    removeAppTask(activity)
                }
            } catch (_: Throwable) {
                send("open_error", "no_browser")
            }
        } catch (_: Throwable) {
            // Any other failure is reported as failed without trying the fallback.
            send("open_error", "failed")
        }
    }

    @JvmStatic
    fun unbind(context: Context) {
        try {
            // If nothing is bound, the exception is swallowed, and finally still resets the state
            // and reports ok.
            connection?.let { context.unbindService(it) }
        } catch (_: Throwable) {} finally {
            connection = null
            client = null
            session = null
            send("unbind", "ok")
        }
    }

    private fun removeAppTask(activity: Activity) {
        try {
            // If finishing the activity and its task throws, a plain finish is tried instead.
            activity.finishAndRemoveTask()
        } catch (_: Throwable) {
            try { activity.finish() } catch (_: Throwable) {}
        }
    }

    private fun bind(context: Context, preferChrome: Boolean) {
        // A live client or a pending connection both make this return early, so only one bind is
        // ever in flight.
        if (client != null || connection != null) return

        // With a null package list, the default provider is chosen; it is null when no provider
        // supports Custom Tabs.
        val pkg = if (preferChrome) CHROME_PACKAGE else CustomTabsClient.getPackageName(context, null)
        if (pkg.isNullOrBlank()) {
            send("bind", "no_provider")
            return
        }

        val conn = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, c: CustomTabsClient) {
                client = c
                client?.warmup(0)
                // The session uses the shared callback, so navigation events from tabs opened with
                // it reach Unity.
                session = client?.newSession(callback)
                send("bind", "connected:$pkg")
            }

            override fun onServiceDisconnected(name: ComponentName) {
                // connection is left set here, so bind keeps returning early until unbind clears
                // it.
                client = null
                session = null
                send("bind", "disconnected")
            }
        }
        // The connection is stored before the bind call, so a pending bind blocks later bind
        // attempts; a failed bind clears it, so the next call tries again.
        connection = conn

        val ok = CustomTabsClient.bindCustomTabsService(context, pkg, conn)
        if (!ok) connection = null
        send("bind", if (ok) "binding:$pkg" else "bind_failed")
    }

    private fun getSession(): CustomTabsSession? {
        // A session is created on demand when the client has connected but no session exists yet.
        if (session == null) {
            session = client?.newSession(callback)
        }
        return session
    }

    private fun isHttpUrl(url: String?): Boolean {
        if (TextUtils.isEmpty(url)) return false
        val trimmed = url!!.trim()
        return trimmed.startsWith("https://", ignoreCase = true) || trimmed.startsWith("http://", ignoreCase = true)
    }

    // Maps Custom Tabs navigation event codes to names reported to Unity
    private val callback = object : CustomTabsCallback() {
        // Any other event code is reported by its number.
        override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
            when (navigationEvent) {
                NAVIGATION_STARTED -> send("nav", "navigation_started")
                NAVIGATION_FINISHED -> send("nav", "navigation_finished")
                NAVIGATION_FAILED -> send("nav", "navigation_failed")
                TAB_HIDDEN -> send("nav", "tab_hidden")
                TAB_SHOWN -> send("nav", "tab_shown")
                else -> send("nav", "event_$navigationEvent")
            }
        }
    }

    // Sends a small JSON event to the configured Unity receiver on the UI thread
    private fun send(type: String, payload: String) {
        // Events are dropped while no receiver name has been set.
        if (unityReceiverObject.isBlank()) return
        // Backslashes are escaped before quotes, so a payload a"b becomes a\"b and the added
        // backslash is not doubled again.
        val data = "{\"type\":\"$type\",\"payload\":\"" +
                payload.replace("\\", "\\\\").replace("\"", "\\\"") +
                "\",\"lastUrl\":\"" +
                lastOpenedUrl.replace("\\", "\\\\").replace("\"", "\\\"") +
                "\"}"
        // When Unity has no current activity, the message is dropped.
        UnityPlayer.currentActivity?.runOnUiThread {
            UnityPlayer.UnitySendMessage(unityReceiverObject, unityReceiverMethod, data)
        }
    }
}
