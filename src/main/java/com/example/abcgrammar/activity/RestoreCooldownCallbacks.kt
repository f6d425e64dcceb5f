/*
 * The restore button's cooldown callbacks for AccountFragment.startCooldownTimer: each tick shows the
 * time left on the button, and the finish enables it again with its label.
 */
package com.example.abcgrammar.activity

import android.widget.Button
import com.example.abcgrammar.R

internal class RestoreCooldownTickCallback(private val fragment: AccountFragment) : (Long) -> Unit {
    override fun invoke(remainingMs: Long) {
        fragment.requireView().findViewById<Button>(R.id.BT_restoreProgress).text =
            "${fragment.formatCooldownText(remainingMs)}后可再次恢复"
    }
}

internal class RestoreCooldownFinishCallback(private val fragment: AccountFragment) : () -> Unit {
    override fun invoke() {
        fragment.requireView().findViewById<Button>(R.id.BT_restoreProgress).apply {
            isEnabled = true; text = "从服务器恢复记录"
        }
    }
}
