/*
 * Reports a failed restore with a toast carrying the exception message, or its toString when the
 * message is null. It re-enables the restore button only while the fragment still has a view.
 */
package com.example.abcgrammar.activity

import android.widget.Button
import android.widget.Toast
import com.example.abcgrammar.R

internal class RestoreFailureCoroutine(
    private val fragment: AccountFragment,
    private val e: Exception
) {
    fun run() {
        Toast.makeText(fragment.context, "恢复失败: ${e.message ?: e.toString()}", Toast.LENGTH_SHORT).show()
        if (fragment.isAdded && fragment.view != null) {
            fragment.requireView().findViewById<Button>(R.id.BT_restoreProgress).apply {
                isEnabled = true; text = "从服务器恢复记录"
            }
        }
    }
}
