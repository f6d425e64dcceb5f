/*
 * Fetches the comments for the fragment's targetId and targetType, replaces the fragment's comments
 * list in place, and refreshes its adapter and empty-state label. The blocking execute runs on
 * Dispatchers.IO, while all view updates run in the caller's context, so this must run on the main
 * thread while the fragment's view exists.
 */
package com.example.abcgrammar.activity

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 加载评论列表
 */
suspend fun CommentFragment.loadComments(showLoading: Boolean) {
    val progress = requireView().findViewById<ProgressBar>(R.id.comment_progress)
    try {
        // Stops before making any request when offline, hiding a spinner that an earlier load may
        // have left visible.
        if (!RetrofitClient.isNetworkAvailable(requireContext())) {
            Toast.makeText(requireContext(), "网络不可用", Toast.LENGTH_SHORT).show()
            progress.visibility = View.GONE
            return
        }
        if (showLoading) progress.visibility = View.VISIBLE
        val resp = withContext(Dispatchers.IO) {
            RetrofitClient.commentApiService.getComments(targetId, targetType)
                .execute().body()
        }
        progress.visibility = View.GONE
        // A null body or any status other than "success" leaves the old list untouched and only
        // shows a toast.
        if (resp?.status == "success") {
            comments.clear()
            resp.data?.list?.let { comments.addAll(it) }
            adapter.notifyDataSetChanged()
            requireView().findViewById<TextView>(R.id.comment_empty).visibility =
                if (comments.isEmpty()) View.VISIBLE else View.GONE
        } else {
            Toast.makeText(requireContext(), "评论加载失败", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        progress.visibility = View.GONE
        context?.let { Toast.makeText(it, "加载出错：${e.message}", Toast.LENGTH_SHORT).show() }
    }
}
