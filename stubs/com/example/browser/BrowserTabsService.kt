// Stand-in for a browser's Custom Tabs provider (the browser is a host program and is not
// rebuilt): it keeps the session it is given and reports navigation events through it.
package com.example.browser

import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken

class BrowserTabsService : CustomTabsService() {
    private var session: CustomTabsSessionToken? = null

    /** Sends a navigation event (1 started, 2 finished, 3 failed, 5 shown, 6 hidden) to the session. */
    fun reportNavigation(event: Int) {
        session?.callback?.onNavigationEvent(event, null)
    }

    override fun warmup(flags: Long) = true

    override fun newSession(sessionToken: CustomTabsSessionToken): Boolean {
        session = sessionToken
        return true
    }

    override fun mayLaunchUrl(
        sessionToken: CustomTabsSessionToken, url: Uri?, extras: Bundle?, otherLikelyBundles: MutableList<Bundle>?
    ) = sessionToken == session

    override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
    override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?) = false
    override fun requestPostMessageChannel(sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri) = false
    override fun postMessage(sessionToken: CustomTabsSessionToken, message: String, extras: Bundle?) = 0
    override fun validateRelationship(
        sessionToken: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?
    ) = false
    override fun receiveFile(sessionToken: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false
}
