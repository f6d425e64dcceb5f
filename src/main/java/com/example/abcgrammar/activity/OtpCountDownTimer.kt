/*
 * A 60-second countdown for a verification-code button: while it runs, tv is disabled and shows the
 * seconds left; at the end it is enabled again with the text it had before.
 */
package com.example.abcgrammar.activity

import android.os.CountDownTimer
import android.widget.TextView

internal class OtpCountDownTimer(private val tv: TextView) : CountDownTimer(60 * 1000L, 1000L) {
    /** The label taken when the timer is made, put back on finish. */
    private val originalText: CharSequence = tv.text

    override fun onTick(millisUntilFinished: Long) {
        tv.isEnabled = false
        tv.text = "${millisUntilFinished / 1000}秒后重新获取"
    }

    override fun onFinish() {
        tv.isEnabled = true
        tv.text = originalText
    }
}
