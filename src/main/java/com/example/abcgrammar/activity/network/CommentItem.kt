/*
 * One comment or reply as the server sends it; replies holds the replies under a top-level comment.
 */
package com.example.abcgrammar.activity.network

data class CommentItem(
    val id: Int?,
    val parentId: Int,
    val userId: Int?,
    val nickname: String?,
    val avatarUrl: String?,
    val content: String?,
    val time: String?,
    val voiceUrl: String?,
    val voiceDuration: Int,
    val likeCount: Int,
    val liked: Boolean,
    /** Whether the logged-in user wrote it; the server sets it for the asking user. */
    val own: Boolean,
    /** The nickname this reply answers, when it answers someone inside the thread. */
    val replyToNickname: String?,
    val replies: List<CommentItem>?
) {
    val isLiked: Boolean get() = liked

    fun isOwn(): Boolean = own
}
