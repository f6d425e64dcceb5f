/*
 * Toggles the user's like on a comment or reply and shows the server's answer (liked and the new
 * count) through CommentFragment.applyLike. Failures only show a toast.
 */
package com.example.abcgrammar.activity

import android.widget.Toast
import com.example.abcgrammar.activity.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun likeCommentCoroutine(fragment: CommentFragment, commentId: Int) {
    try {
        val resp = withContext(Dispatchers.IO) {
            RetrofitClient.commentApiService.like(commentId).execute().body()
        }
        val data = resp?.data
        if (resp?.status == "success" && data != null) {
            fragment.applyLike(commentId, data.liked, data.likeCount)
        } else {
            Toast.makeText(fragment.requireContext(), "点赞失败，请重试", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        fragment.context?.let { Toast.makeText(it, "点赞出错：${e.message}", Toast.LENGTH_SHORT).show() }
    }
}
