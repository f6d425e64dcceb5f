/*
 * Reads how many comments a target has (comment/count) and turns the number into the label the
 * comment entries show.
 */
package com.example.abcgrammar.api

import com.example.abcgrammar.activity.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CommentCountService {

    /**
     * 取目标（targetType：1 单词，2 搭配，3 音标）的评论条数。请求在 IO 线程执行；
     * 网络失败、空响应或 status 不是 "success" 时返回 null。
     */
    suspend fun fetchCount(targetType: Int, targetId: Int): Int? = withContext(Dispatchers.IO) {
        try {
            val resp = RetrofitClient.commentApiService.count(targetType, targetId).execute().body()
            if (resp != null && resp.status == "success") resp.data else null
        } catch (e: Exception) {
            null
        }
    }

    /** 评论入口文字：有评论时带条数，如 "评论 (3)"；没有时只显示 "评论"。 */
    fun formatCount(count: Int): String = if (count > 0) "评论 ($count)" else "评论"
}
