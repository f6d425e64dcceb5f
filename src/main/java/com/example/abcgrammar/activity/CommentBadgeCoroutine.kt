/*
 * Asks the server for the number of unread replies to the user's comments and shows it on the
 * account page's badge. A successful answer is stored in the "CommentBadge" preferences together
 * with the query count and time that AccountFragment.onResume throttles on; on any failure the
 * cached count is shown instead.
 */
package com.example.abcgrammar.activity

import android.content.SharedPreferences
import com.example.abcgrammar.activity.network.CountResponse
import com.example.abcgrammar.activity.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CommentBadgeCoroutine(
    private val fragment: AccountFragment,
    private val cachedUnread: Int,
    private val prefs: SharedPreferences,
    private val times: Int
) {
    suspend fun run() {
        val resp: CountResponse? = try {
            withContext(Dispatchers.IO) {
                RetrofitClient.commentApiService.unreadCount().execute().body()
            }
        } catch (e: Exception) {
            null
        }
        val unread = resp?.data
        if (resp?.status != "success" || unread == null) {
            fragment.showCommentBadge(cachedUnread)
            return
        }
        prefs.edit().putInt("unread", unread).putInt("times", times + 1)
            .putLong("lastTs", System.currentTimeMillis()).apply()
        fragment.showCommentBadge(unread)
    }
}
