/*
 * Carries requests to open the VIP page from any screen to MainActivity, which registers the one
 * listener. Requests are delivered on the main thread.
 */
package com.example.abcgrammar.application

import android.os.Handler
import android.os.Looper

object VipEventBus {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: (() -> Unit)? = null
    /** Whether the VIP page is the current page; MainActivity keeps it in step. */
    private var vipPageShowing = false

    fun setListener(l: (() -> Unit)?) {
        listener = l
    }

    fun setVipPageShowing(showing: Boolean) {
        vipPageShowing = showing
    }

    /** Asks the listener, on the main thread, to open the VIP page. */
    fun requestVipPage() {
        mainHandler.post { listener?.invoke() }
    }
}
