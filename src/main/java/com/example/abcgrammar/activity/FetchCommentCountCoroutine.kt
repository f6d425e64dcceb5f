/*
 * Loads a comment count for wordId and shows it, formatted, in the word card's comment entry; a
 * null count, any exception or a destroyed view leaves the text unchanged.
 */
package com.example.abcgrammar.activity

import android.widget.TextView
import com.example.abcgrammar.R
import com.example.abcgrammar.api.CommentCountService

internal suspend fun WordCardViewFragment.fetchCommentCountCoroutine(wordId: Int) {
    try {
        val count = CommentCountService.fetchCount(1, wordId) ?: return
        if (view != null) {
            requireView().findViewById<TextView>(R.id.tv_comment_entry).text = CommentCountService.formatCount(count)
        }
    } catch (_: Exception) {}
}
