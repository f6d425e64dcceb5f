/*
 * The upload button's cooldown callbacks for AccountFragment.startCooldownTimer: each tick shows the
 * time left on the button, and the finish enables it again with its label.
 */
package com.example.abcgrammar.activity

import android.widget.Button
import com.example.abcgrammar.R

internal class UploadCooldownTickCallback(private val fragment: AccountFragment) : (Long) -> Unit {
    override fun invoke(remainingMs: Long) {
        fragment.requireView().findViewById<Button>(R.id.BT_uploadProgress).text =
            "${fragment.formatCooldownText(remainingMs)}后可再次上传"
    }
}

internal class UploadCooldownFinishCallback(private val fragment: AccountFragment) : () -> Unit {
    override fun invoke() {
        fragment.requireView().findViewById<Button>(R.id.BT_uploadProgress).apply {
            isEnabled = true; text = "上传学习记录到服务器"
        }
    }
}
