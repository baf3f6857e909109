// Stand-in for Unity's UnityPlayer (the engine is a host and is not rebuilt): only the members
// CctBridge calls. UnitySendMessage logs "gameObject.methodName message" under the tag "Unity".
package com.unity3d.player

import android.app.Activity
import android.util.Log

object UnityPlayer {
    const val TAG = "Unity"

    @JvmField
    var currentActivity: Activity? = null

    @JvmStatic
    fun UnitySendMessage(gameObject: String, methodName: String, message: String) {
        // Only logs; Unity instead delivers the message to the named object's method.
        Log.i(TAG, "$gameObject.$methodName $message")
    }
}
