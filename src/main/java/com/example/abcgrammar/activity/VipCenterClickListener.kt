/*
 * The account page's VIP centre button: posts a VIP-page request, which MainActivity answers by
 * opening vipFragment.
 */
package com.example.abcgrammar.activity

import android.view.View
import com.example.abcgrammar.application.VipEventBus

internal class VipCenterClickListener(private val fragment: AccountFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        VipEventBus.requestVipPage()
    }
}
