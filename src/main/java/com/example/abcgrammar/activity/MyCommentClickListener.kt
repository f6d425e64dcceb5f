/*
 * The account page's "my comments" button: loads the user's own comments from the server and lists
 * them in a dialog, each with the target it was left on; tapping one opens that target's comment
 * page. The server marks the replies to them read when it sends the list, so the unread badge is
 * cleared here as well.
 */
package com.example.abcgrammar.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.network.MyCommentResponse
import com.example.abcgrammar.activity.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MyCommentClickListener(private val fragment: AccountFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val resp: MyCommentResponse? = try {
                withContext(Dispatchers.IO) {
                    RetrofitClient.commentApiService.myComments().execute().body()
                }
            } catch (e: Exception) {
                null
            }
            if (resp?.status != "success") {
                Toast.makeText(fragment.context, "获取我的评论失败，请稍后重试", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The replies are read now: the cached count goes to 0 along with the badge.
            fragment.requireContext().getSharedPreferences("CommentBadge", Context.MODE_PRIVATE).edit()
                .putInt("unread", 0).apply()
            fragment.showCommentBadge(0)
            val items = resp.items.orEmpty()
            if (items.isEmpty()) {
                Toast.makeText(fragment.context, "你还没有发表过评论", Toast.LENGTH_SHORT).show()
                return@launch
            }
            val lines = items.map { "${it.content ?: ""}\n—— ${it.targetTitle ?: ""}" }.toTypedArray()
            AlertDialog.Builder(fragment.requireContext())
                .setTitle("我的评论")
                .setItems(lines) { _, which ->
                    val item = items[which]
                    val args = Bundle().apply {
                        putInt("targetType", item.targetType)
                        putInt("targetId", item.targetId)
                        putString("title", item.targetTitle ?: "")
                    }
                    fragment.findNavController().navigate(R.id.commentFragment, args)
                }
                .setNegativeButton("关闭", null)
                .show()
        }
    }
}
