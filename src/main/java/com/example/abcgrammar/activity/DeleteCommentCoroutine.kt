/*
 * Deletes one of the user's comments or replies on the server and reloads the fragment's list on
 * success; otherwise a toast shows the server's message or the error.
 */
package com.example.abcgrammar.activity

import android.widget.Toast
import com.example.abcgrammar.activity.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteCommentCoroutine(fragment: CommentFragment, commentId: Int) {
    try {
        val resp = withContext(Dispatchers.IO) {
            RetrofitClient.commentApiService.delete(commentId).execute().body()
        }
        if (resp?.status == "success") {
            fragment.loadList(false)
        } else {
            Toast.makeText(fragment.requireContext(), resp?.message ?: "删除失败，请重试", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        fragment.context?.let { Toast.makeText(it, "删除出错：${e.message}", Toast.LENGTH_SHORT).show() }
    }
}
