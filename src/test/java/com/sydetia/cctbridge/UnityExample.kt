/*
 * Runs the whole bridge sequence as a Unity game would: init, warmup, prefetch, open with a share
 * item and host finishing, three navigation events and unbind, then prints each raw message the
 * UnityPlayer stub logged. It makes no assertions, so it fails only if a call throws.
 */
package com.sydetia.cctbridge

import android.app.Activity
import android.os.Looper
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Plays Unity's part and prints every message sent to Unity: `mvn -B test -Dtest=UnityExample`. */
@RunWith(RobolectricTestRunner::class)
class UnityExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        val browser = TestBrowser.install()
        val mainLooper = shadowOf(Looper.getMainLooper())

        CctBridge.init(activity, "CctReceiver")
        // Idling here lets the bind connect, so the warmup that follows finds a client.
        mainLooper.idle()
        CctBridge.warmup(activity)
        CctBridge.prefetch(activity, "https://example.com/")
        CctBridge.open(activity, "https://example.com/", addDefaultShare = true, finishHostOnLaunch = true)
        listOf(1, 2, 6).forEach(browser::reportNavigation)
        // Delivers the queued navigation callbacks before unbind.
        mainLooper.idle()
        CctBridge.unbind(activity)

        ShadowLog.getLogsForTag(UnityPlayer.TAG).forEach { println(it.msg) }
    }
}
