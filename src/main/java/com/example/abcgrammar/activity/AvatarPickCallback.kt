/*
 * Receives the image picked for the avatar: reads it, uploads it to the server as the multipart part
 * "file", saves the returned URL as "avatar" in the "Login" preferences and lets the account page
 * show it. Cancelling the picker (a null Uri) does nothing.
 */
package com.example.abcgrammar.activity

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import com.example.abcgrammar.activity.network.RetrofitClient
import com.example.abcgrammar.activity.network.UrlResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

internal class AvatarPickCallback(private val fragment: AccountFragment) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(result: Uri?) {
        val uri = result ?: return
        val ctx = fragment.requireContext()
        fragment.lifecycleScope.launch {
            val resp: UrlResponse? = try {
                withContext(Dispatchers.IO) {
                    val bytes = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                    val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
                    val part = MultipartBody.Part.createFormData("file", "avatar.jpg", bytes.toRequestBody(mime.toMediaType()))
                    RetrofitClient.getApiService().uploadAvatar(part).execute().body()
                }
            } catch (e: Exception) {
                null
            }
            val url = resp?.url
            if (resp?.status == "success" && !url.isNullOrBlank()) {
                ctx.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("avatar", url).apply()
                Toast.makeText(ctx, "头像已更新", Toast.LENGTH_SHORT).show()
                fragment.loadAvatar()
            } else {
                Toast.makeText(ctx, "头像上传失败: ${resp?.message ?: "网络异常，请稍后重试"}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
