/*
 * Binds the replies under one top-level comment: the author, "回复 @name" when the reply answers
 * someone inside the thread, the text, a voice bar for voice replies, a like control with its count
 * and a reply link. A long press on one of the user's own replies asks to delete it. CommentAdapter
 * builds a new ReplyAdapter on every bind, so the rows always show the current data.
 */
package com.example.abcgrammar.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.network.CommentItem
import com.example.abcgrammar.activity.network.RetrofitClient
import com.example.abcgrammar.util.VoicePlayer

class ReplyAdapter(
    private val replies: List<CommentItem>,
    private val onReplyLike: (CommentItem) -> Unit,
    private val onReplyToReply: (CommentItem) -> Unit,
    private val onDelete: (CommentItem) -> Unit
) : RecyclerView.Adapter<ReplyAdapter.ReplyViewHolder>() {

    override fun getItemCount() = replies.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReplyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_reply, parent, false)
        return ReplyViewHolder(view)
    }

    override fun onBindViewHolder(vh: ReplyViewHolder, position: Int) {
        val item = replies[position]
        val context = vh.itemView.context
        vh.nicknameText.text = item.nickname ?: "用户"
        val replyTo = item.replyToNickname
        if (replyTo.isNullOrBlank()) {
            vh.replyToText.visibility = View.GONE
        } else {
            vh.replyToText.visibility = View.VISIBLE
            vh.replyToText.text = "回复 @$replyTo"
        }
        val content = item.content ?: ""
        vh.contentText.text = content
        vh.contentText.visibility = if (content.isBlank()) View.GONE else View.VISIBLE

        val voiceUrl = RetrofitClient.resolveUrl(item.voiceUrl)
        if (voiceUrl == null) {
            vh.voiceLayout.visibility = View.GONE
        } else {
            vh.voiceLayout.visibility = View.VISIBLE
            // CommentAdapter rebinds its rows when playback starts or stops, which rebuilds this
            // adapter, so comparing with the player's url here is enough to mark the playing bar.
            vh.voiceLayout.setBackgroundResource(
                if (VoicePlayer.currentUrl() == voiceUrl) R.drawable.bg_voice_bar_playing else R.drawable.bg_voice_bar
            )
            vh.voiceTimeText.text = "${item.voiceDuration.coerceAtLeast(0)}″"
            vh.voiceLayout.setOnClickListener { VoicePlayer.play(context, voiceUrl) }
        }

        val likeColor = ContextCompat.getColor(context, if (item.isLiked) R.color.comment_liked else R.color.comment_gray)
        vh.likeText.setTextColor(likeColor)
        vh.likeText.text = if (item.likeCount > 0) "赞 ${item.likeCount}" else "赞"
        vh.likeText.setOnClickListener { onReplyLike(item) }
        vh.replyText.setOnClickListener { onReplyToReply(item) }
        vh.itemView.setOnLongClickListener {
            if (item.isOwn()) {
                onDelete(item)
                true
            } else {
                false
            }
        }
    }

    class ReplyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nicknameText: TextView = view.findViewById(R.id.tv_reply_nickname)
        val replyToText: TextView = view.findViewById(R.id.tv_reply_to)
        val contentText: TextView = view.findViewById(R.id.tv_reply_content)
        val voiceLayout: View = view.findViewById(R.id.ll_reply_voice)
        val voiceTimeText: TextView = view.findViewById(R.id.tv_reply_voice_time)
        val likeText: TextView = view.findViewById(R.id.tv_reply_like)
        val replyText: TextView = view.findViewById(R.id.tv_reply_reply)
    }
}
