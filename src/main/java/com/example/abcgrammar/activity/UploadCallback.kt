/*
 * Receives the result of abcViewMode.uploadAllStats on the main thread. Success shows a toast,
 * starts the 30-minute upload cooldown and shows the study time again; failure shows the reason
 * and puts the upload button back.
 */
package com.example.abcgrammar.activity

import android.widget.Button
import android.widget.Toast
import com.example.abcgrammar.R

internal class UploadCallback(
    private val vm: abcViewMode,
    private val userId: Int,
    private val fragment: AccountFragment
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, message: String?) {
        // Dropped when the page is gone: the button and the time fields no longer exist.
        if (!fragment.isAdded || fragment.view == null) return
        if (success) {
            Toast.makeText(fragment.context, "学习记录已上传", Toast.LENGTH_SHORT).show()
            fragment.startUploadCooldown()
            vm.getStudyTimeStats(userId, StudyTimeUpdater(fragment))
        } else {
            Toast.makeText(fragment.context, "上传失败: ${message ?: "服务器无响应"}", Toast.LENGTH_SHORT).show()
            fragment.requireView().findViewById<Button>(R.id.BT_uploadProgress).apply {
                isEnabled = true; text = "上传学习记录到服务器"
            }
        }
    }
}
