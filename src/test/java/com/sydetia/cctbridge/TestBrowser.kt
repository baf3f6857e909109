/*
 * Installs a fake browser into Robolectric's package manager and returns its Custom Tabs service.
 * It registers an activity taking BROWSABLE, DEFAULT http and https VIEW intents and a service
 * answering the Custom Tabs connection action, then builds a real BrowserTabsService and tells the
 * shadow application to hand that service's binder to binds on its component. The returned service
 * is the one that receives CctBridge's session, so navigation events reported on it reach the
 * bridge.
 */
package com.sydetia.cctbridge

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.browser.customtabs.CustomTabsService
import com.example.browser.BrowserTabsService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Registers the Custom Tabs provider stand-in as an installed browser, for the tests and the example. */
object TestBrowser {
    const val PACKAGE = "com.example.browser"

    fun install(): BrowserTabsService {
        val app = RuntimeEnvironment.getApplication()
        val packageManager = shadowOf(app.packageManager)
        val activity = ComponentName(PACKAGE, "$PACKAGE.BrowserActivity")
        packageManager.addActivityIfNotPresent(activity)
        packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
        val component = ComponentName(PACKAGE, BrowserTabsService::class.java.name)
        packageManager.addServiceIfNotPresent(component)
        packageManager.addIntentFilterForService(component, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        val service = Robolectric.setupService(BrowserTabsService::class.java)
        val binder = service.onBind(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        // Binds to this component receive this binder, with the connection delivered when the main
        // looper is idled.
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        return service
    }
}
