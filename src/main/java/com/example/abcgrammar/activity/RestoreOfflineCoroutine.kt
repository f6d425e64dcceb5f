/*
 * Handles a restore attempt without network: it shows a "网络不可用" toast and re-enables the restore
 * button with its default label.
 */
package com.example.abcgrammar.activity

import android.widget.Button
import android.widget.Toast
import com.example.abcgrammar.R

internal class RestoreOfflineCoroutine(private val fragment: AccountFragment) {
    fun run() {
        Toast.makeText(fragment.context, "网络不可用", Toast.LENGTH_SHORT).show()
        fragment.requireView().findViewById<Button>(R.id.BT_restoreProgress).apply {
            isEnabled = true; text = "从服务器恢复记录"
        }
    }
}
