/*
 * Binds a flat list of top-level comments into RecyclerView rows. Each row shows an initial-letter
 * avatar or a photo, the text, an optional voice bar, a like control and a nested replies list
 * driven by ReplyAdapter. All user actions go out through the five constructor callbacks; the only
 * state the adapter keeps is which comment ids have their replies expanded. At construction it
 * registers with VoicePlayer so that playback changes trigger a full rebind on the main thread,
 * and the owner must call unregisterRefresh when finished. Blinking animators are kept in the
 * voice icon's tag and are cancelled on every rebind and on recycling.
 */
package com.example.abcgrammar.activity

import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.abcgrammar.R
import com.example.abcgrammar.util.AvatarLoader
import com.example.abcgrammar.util.VoicePlayer
import com.example.abcgrammar.activity.network.CommentItem
import com.example.abcgrammar.activity.network.RetrofitClient
import kotlin.math.min

class CommentAdapter(
    private val data: List<CommentItem>,
    private val onTopLike: (CommentItem) -> Unit,
    private val onTopReply: (CommentItem) -> Unit,
    private val onReplyLike: (CommentItem) -> Unit,
    private val onReplyToReply: (CommentItem) -> Unit,
    private val onDelete: (CommentItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the ids of comments whose reply list shows every reply instead of the first two. It is
     * keyed by id rather than position, so it survives rebinds; a comment with a null id can never
     * be expanded.
     */
    private val expandedIds = mutableSetOf<Int>()

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posting to the main looper lets VoicePlayer invoke this from any thread. It is kept in a
     * field because the same lambda instance must be handed to unregisterRefresh.
     */
    private val refreshAction: () -> Unit = {
        mainHandler.post { notifyDataSetChanged() }
    }

    init {
        VoicePlayer.registerRefresh(refreshAction)
    }

    /**
     * The owner must call this before discarding the adapter, otherwise the registration made in
     * init stays in place.
     */
    fun unregisterRefresh() {
        VoicePlayer.unregisterRefresh(refreshAction)
    }

    companion object {
        /**
         * Fixed palette for the initial-letter avatar; a given nickname always maps to the same
         * entry.
         */
        private val AVATAR_COLORS = intArrayOf(
            0xFF4A90D9.toInt(),
            0xFF50C4A8.toInt(),
            0xFFF2994A.toInt(),
            0xFFEB5757.toInt(),
            0xFF9B7EDE.toInt(),
            0xFF6FB1FC.toInt(),
            0xFF43B97E.toInt(),
            0xFFE0643A.toInt()
        )
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false)
        return CommentViewHolder(view)
    }

    /**
     * Holders are reused across rows, so every branch below resets the visibility, tags and
     * listeners it touches rather than relying on defaults.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as CommentViewHolder
        val item = data[position]
        val context = vh.itemView.context

        val nickname = item.nickname ?: "用户"

        // 头像兜底：无头像时显示首字母 + 固定颜色
        vh.avatarText.text = nickname.take(1)
        // Masking off the sign bit keeps the index non-negative even when the hash code is
        // negative. For example, a hash of -5 becomes 0x7FFFFFFB, and 0x7FFFFFFB % 8 = 3.
        val colorIdx = (nickname.hashCode() and 0x7FFFFFFF) % AVATAR_COLORS.size
        vh.avatarText.backgroundTintList = ColorStateList.valueOf(AVATAR_COLORS[colorIdx])

        vh.nicknameText.text = nickname

        // 有头像时加载、无则隐藏占位 → 用首字母
        val avatarUrl = item.avatarUrl
        if (!avatarUrl.isNullOrBlank()) {
            vh.avatarPhoto.visibility = View.VISIBLE
            // Converts 40dp to pixels; at a density of 3.0 this gives 120 px.
            val size = (40 * context.resources.displayMetrics.density).toInt()
            AvatarLoader.load(vh.avatarPhoto, avatarUrl, size)
        } else {
            AvatarLoader.load(vh.avatarPhoto, null, 0)
            vh.avatarPhoto.visibility = View.GONE
        }

        vh.timeText.text = item.time ?: ""
        val content = item.content ?: ""
        vh.contentText.text = content

        val voiceUrl = RetrofitClient.resolveUrl(item.voiceUrl)

        vh.contentText.visibility = if (content.isBlank()) View.GONE else View.VISIBLE

        // ─── 语音条 ───
        if (voiceUrl.isNullOrBlank()) {
            vh.voiceLayout.visibility = View.GONE
        } else {
            vh.voiceLayout.visibility = View.VISIBLE
            // Plain string equality with the player's current url decides the playing style.
            // Because refreshAction rebinds every row, only the matching bar changes when playback
            // starts or stops.
            val isPlaying = VoicePlayer.currentUrl() == voiceUrl
            // 清理旧闪烁动画
            val oldAnim = vh.voiceIcon.tag as? android.animation.ObjectAnimator
            oldAnim?.cancel()
            vh.voiceIcon.tag = null
            vh.voiceIcon.alpha = 1f
            if (isPlaying) {
                vh.voiceLayout.setBackgroundResource(R.drawable.bg_voice_bar_playing)
                // Fades alpha from 1 to 0.3 over 550 ms and reverses forever. It is stored in the
                // tag so the next bind or onViewRecycled can cancel it.
                val anim = android.animation.ObjectAnimator.ofFloat(vh.voiceIcon, "alpha", 1f, 0.3f)
                anim.duration = 550
                anim.repeatMode = android.animation.ValueAnimator.REVERSE
                anim.repeatCount = android.animation.ValueAnimator.INFINITE
                anim.start()
                vh.voiceIcon.tag = anim
            } else {
                vh.voiceLayout.setBackgroundResource(R.drawable.bg_voice_bar)
            }
            // Zero or negative durations are shown as 0.
            val duration = if (item.voiceDuration > 0) item.voiceDuration else 0
            vh.voiceTimeText.text = "$duration″"
            // 气泡宽度：最低62dp，每秒+3.2dp，上限200dp
            val density = context.resources.displayMetrics.density
            val base = 62
            val extra = 3.2f * min(duration, 60)
            val max = 200
            // Width is 62dp plus 3.2dp per second (seconds capped at 60), then clamped to 200dp.
            // For example, 10 s gives 94dp, while 44 s gives 202.8dp and is clamped, so every clip
            // from 44 s up gets the same width.
            val width = ((base + extra) * density).toInt().coerceAtMost((max * density).toInt())
            val lp = vh.voiceLayout.layoutParams
            lp.width = width
            vh.voiceLayout.layoutParams = lp
            vh.voiceLayout.setOnClickListener {
                // Captures the resolved url, so a tap plays this comment's clip.
                VoicePlayer.play(context, voiceUrl)
            }
        }

        // ─── 顶层点赞 ───
        val likeColor = ContextCompat.getColor(context, if (item.isLiked) R.color.comment_liked else R.color.comment_gray)
        vh.likeIcon.setColorFilter(likeColor)
        vh.likeCountText.setTextColor(likeColor)
        // Shows empty text rather than "0" when there are no likes.
        vh.likeCountText.text = if (item.likeCount > 0) "${item.likeCount}" else ""
        vh.likeLayout.setOnClickListener { onTopLike(item) }
        vh.replyText.setOnClickListener { onTopReply(item) }

        // ─── 删除（仅自己的评论） ───
        vh.itemView.setOnLongClickListener {
            // Only the user's own comments consume the long press; returning false for the others
            // leaves the event unhandled.
            if (item.isOwn()) {
                onDelete(item)
                true
            } else {
                false
            }
        }

        // ─── 楼中楼回复 ───
        val replies = item.replies ?: emptyList()
        if (replies.isEmpty()) {
            vh.repliesWrap.visibility = View.GONE
        } else {
            vh.repliesWrap.visibility = View.VISIBLE
            val id = item.id
            val isExpanded = id != null && expandedIds.contains(id)
            // A collapsed comment shows only its first two replies; a comment with two or fewer
            // replies always shows all of them.
            val displayReplies = if (!isExpanded && replies.size > 2) replies.take(2) else replies

            vh.repliesRecycler.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            // A fresh layout manager and ReplyAdapter are built on every bind, so the nested list
            // always matches the current expanded state.
            vh.repliesRecycler.adapter = ReplyAdapter(displayReplies, onReplyLike, onReplyToReply, onDelete)

            if (replies.size > 2) {
                vh.moreRepliesText.visibility = View.VISIBLE
                // For example, a collapsed comment with 5 replies offers 3 more.
                vh.moreRepliesText.text = if (isExpanded) "收起回复" else "展开更多 ${replies.size - 2} 条回复"
                vh.moreRepliesText.setOnClickListener {
                    if (id != null) {
                        // Toggles the id, then rebinds only this row so both the nested list and
                        // the label are rebuilt from the new state.
                        if (expandedIds.contains(id)) expandedIds.remove(id) else expandedIds.add(id)
                        notifyItemChanged(vh.adapterPosition)
                    }
                }
            } else {
                vh.moreRepliesText.visibility = View.GONE
            }
        }
    }

    /**
     * Mirrors the cleanup in onBindViewHolder so an infinite animator does not keep running on a
     * view that has left the screen.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val vh = holder as CommentViewHolder
        val anim = vh.voiceIcon.tag as? android.animation.ObjectAnimator
        anim?.cancel()
        vh.voiceIcon.tag = null
        vh.voiceIcon.alpha = 1f
    }

    class CommentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatarText: TextView = view.findViewById(R.id.tv_avatar)
        val avatarPhoto: ImageView = view.findViewById(R.id.iv_avatar_photo)
        val nicknameText: TextView = view.findViewById(R.id.tv_nickname)
        val timeText: TextView = view.findViewById(R.id.tv_time)
        val contentText: TextView = view.findViewById(R.id.tv_content)
        val voiceLayout: View = view.findViewById(R.id.ll_voice)
        val voiceIcon: ImageView = view.findViewById(R.id.tv_voice_icon)
        val voiceTimeText: TextView = view.findViewById(R.id.tv_voice_time)
        val likeIcon: ImageView = view.findViewById(R.id.iv_like)
        val likeCountText: TextView = view.findViewById(R.id.tv_like_count)
        val likeLayout: View = view.findViewById(R.id.ll_like)
        val replyText: TextView = view.findViewById(R.id.tv_reply)
        val repliesWrap: LinearLayout = view.findViewById(R.id.ll_replies_wrap)
        val repliesRecycler: RecyclerView = view.findViewById(R.id.rv_replies)
        val moreRepliesText: TextView = view.findViewById(R.id.tv_more_replies)
    }
}
