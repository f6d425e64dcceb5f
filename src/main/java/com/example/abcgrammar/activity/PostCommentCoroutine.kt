/*
 * Posts a text comment to the fragment's target. With a reply target it goes under that target's
 * root comment and answers its replyToUserId. It blocks on the network, so the caller runs it on
 * Dispatchers.IO and handles the returned status on the main thread.
 */
package com.example.abcgrammar.activity

import com.example.abcgrammar.activity.network.BaseResponse
import com.example.abcgrammar.activity.network.RetrofitClient

/**
 * Returns the server's response; a null body throws, so the caller's catch reports it.
 */
fun postCommentCoroutine(target: CommentFragment.ReplyTarget?, fragment: CommentFragment, text: String): BaseResponse {
    return RetrofitClient.commentApiService.postComment(
        fragment.targetType, fragment.targetId, text, target?.rootId, target?.replyToUserId
    ).execute().body() ?: throw IllegalStateException("服务器无响应")
}
