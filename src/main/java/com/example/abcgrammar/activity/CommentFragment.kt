/*
 * Shows the comments for one target and lets the user post text, reply to a comment or to a reply,
 * like, delete, and record a short voice comment by holding a button. Network work goes to
 * coroutine helpers launched on lifecycleScope, and each of them receives this fragment. Voice
 * input runs as a chain: toggleVoiceMode switches to hold-to-speak once the microphone permission
 * is granted, and the touch listener starts a MediaRecorder and an overlay. timerTask and waveTask
 * then tick on main-thread handlers while recorder is non-null, and stopRecording tears everything
 * down and may launch the upload. The emoji panel is built in code from emojiGroups, and tapping
 * an emoji appends it to the text field.
 */
package com.example.abcgrammar.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.network.CommentItem
import com.example.abcgrammar.activity.network.UsageTracker
import com.example.abcgrammar.util.VoicePlayer
import java.io.File
import kotlin.math.abs
import kotlinx.android.synthetic.main.fragment_comment.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Expects the arguments "targetType" and "targetId", both positive, plus an optional "title". A
 * missing value defaults to -1, which onViewCreated rejects before any load starts.
 */
class CommentFragment : Fragment() {
    
    /**
     * Says where a new text or voice comment attaches: rootId is the top-level comment it goes
     * under, replyToUserId is the user being answered (0 when answering the top-level comment
     * itself), and hint is shown in the input field.
     */
    data class ReplyTarget(val rootId: Int, val replyToUserId: Int, val hint: String)

    var targetType: Int = -1
    var targetId: Int = -1

    /**
     * Backing list shared with CommentAdapter. Entries are replaced in place (see applyLike), and
     * the adapter is then told to redraw the whole list.
     */
    val comments = mutableListOf<CommentItem>()
    lateinit var adapter: CommentAdapter
    /**
     * Null means a new top-level comment. sendComment and stopRecording capture it when they send,
     * and clearReplyTarget resets it after a successful text post.
     */
    private var replyTarget: ReplyTarget? = null
    /**
     * Non-null while a recording is running. timerTask, waveTask, the touch handler and onPause
     * all use it as the recording flag, so it must be cleared before the recorder is stopped.
     */
    private var recorder: MediaRecorder? = null
    private var voiceFile: File? = null
    /**
     * Whole seconds recorded, advanced once per second by timerTask. A value of 0 means the finger
     * was lifted within the first second.
     */
    private var recordSeconds: Int = 0
    private val timerHandler = Handler(Looper.getMainLooper())
    /**
     * sending is set when a voice upload is launched, and while it is true, new recordings and
     * voice-mode toggles are blocked.
     */
    var sending: Boolean = false
    private var voiceMode: Boolean = false
    /**
     * Set during a hold once the finger has dragged far enough up or left. It decides whether
     * lifting the finger discards or sends the recording.
     */
    private var cancelRecording: Boolean = false
    /**
     * Raw screen coordinates of the touch-down, so the drag distance does not depend on the hold
     * button's own position.
     */
    private var touchStartY = 0f
    private var touchStartX = 0f
    private var voiceOverlay: View? = null
    /**
     * The 30 bar views in the overlay's wave row. waveTask resizes them, and they are cleared
     * together with the overlay.
     */
    private val waveBars = mutableListOf<View>()
    /**
     * Posts to the main looper, like timerHandler, so its Runnable can change view sizes directly.
     */
    private val waveHandler = Handler(Looper.getMainLooper())
    /**
     * A copy of the hold button drawn inside the overlay at the same position. It is created after
     * layout in showVoiceOverlay, so it can be null for a moment after the overlay appears.
     */
    private var dragBubble: TextView? = null
    private class EmojiGroup(val icon: String, val items: List<String>)
    
    /**
     * Each group holds exactly 32 emoji, which equals one grid page of 8 columns by 4 rows, so
     * every tab shows a single full page.
     */
    private val emojiGroups = listOf(
        EmojiGroup("😊", listOf(
            "😀","😁","😂","🤣","😊","😍","😘","😜","🤔","😎",
            "😭","😢","😡","😱","😴","🥳","😇","🙃","😅","🤗",
            "😋","😏","😳","🥺","🤯","😷","🤒","😑","😬","🤤","😪","🙄"
        )),
        EmojiGroup("👍", listOf(
            "👍","👎","👌","👏","🙏","💪","🤝","✌️","👋","🤙",
            "👊","✊","🤞","🫰","🤟","🖐️","☝️","👇","👈","👉",
            "🤌","🤏","🫡","🙌","🖖","🫶","👐","🤲","🤜","🤛","🫱","🫲"
        )),
        EmojiGroup("❤️", listOf(
            "❤️","💔","💯","🔥","⭐","✨","🎉","🎁","🌹","🌸",
            "☀️","🌙","☕","🍎","🍰","🏆","✅","❌","❓","❗",
            "🔔","🎯","🚀","💤","💐","🎈","🧡","💛","💚","💙","💜","🤍"
        )),
        EmojiGroup("🐼", listOf(
            "🐶","🐱","🐼","🦄","🌈","🐰","🐻","🐨","🦊","🐯",
            "🐷","🐸","🐵","🦁","🐮","🐔","📚","✏️","💡","⏰",
            "🎵","🎮","⚽","🏀","🍚","🍜","🍕","🍔","🍟","🍦","🍉","🥤"
        ))
    )

    /**
     * Index into emojiGroups for the tab whose grid is shown.
     */
    private var selectedEmojiTab = 0
    /**
     * Added to the activity's decor view in onViewCreated and kept so that onDestroyView can
     * remove it from the same view tree observer.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_comment, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Paired with endSession in onPause, so every start is followed by an end when the
        // fragment leaves the foreground.
        UsageTracker.enterModule(UsageTracker.Module.COMMENT)
    }

    override fun onPause() {
        super.onPause()
        // Leaving the foreground stops playback and discards any running recording (send = false),
        // so the recorder is released.
        VoicePlayer.stop()
        if (recorder != null) stopRecording(false)
        UsageTracker.exitModule(UsageTracker.Module.COMMENT)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // 1001 is the request code passed by toggleVoiceMode. Only the first result is checked
        // because only RECORD_AUDIO is requested.
        if (requestCode == 1001) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startVoiceMode()
            } else {
                Toast.makeText(requireContext(), "未授权麦克风，无法发送语音评论", Toast.LENGTH_SHORT).show()
                // After a denial, a false rationale result means the system will no longer show
                // the prompt, for example after "don't ask again". The only remaining route is
                // this app's settings page, which is opened with a package: Uri.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    AlertDialog.Builder(requireContext())
                        .setMessage("麦克风权限已被关闭，如需发送语音评论，请到系统设置中开启。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("去设置") { _, _ ->
                            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                data = Uri.fromParts("package", requireContext().packageName, null)
                            })
                        }
                        .show()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The -1 defaults make a missing argument fail the positivity check further down.
        targetType = arguments?.getInt("targetType", -1) ?: -1
        targetId = arguments?.getInt("targetId", -1) ?: -1
        val titleText = arguments?.getString("title") ?: ""

        (activity as? androidx.appcompat.app.AppCompatActivity)?.supportActionBar?.title = if (titleText.isNotEmpty()) "评论 · $titleText" else "评论"

        // The callbacks, in constructor order: the first and third both like a comment, the second
        // replies to it as a top-level comment, the fourth replies to it as a sub-reply, and the
        // fifth asks for confirmation before deleting.
        adapter = CommentAdapter(
            comments,
            { comment -> like(comment) },
            { comment -> setTarget(comment, false) },
            { comment -> like(comment) },
            { comment -> setTarget(comment, true) },
            { comment -> confirmDelete(comment) }
        )

        comment_recycler.layoutManager = LinearLayoutManager(requireContext())
        comment_recycler.adapter = adapter

        btn_comment_send.setOnClickListener { sendComment() }
        btn_reply_cancel.setOnClickListener { clearReplyTarget() }

        btn_comment_emoji.setOnClickListener {
            // The emoji panel and the soft keyboard are shown one at a time. Opening the panel
            // hides the keyboard, and focusing or clicking the text field hides the panel.
            if (ll_emoji_panel.visibility == View.VISIBLE) hideEmojiPanel() else { hideKeyboard(); ll_emoji_panel.visibility = View.VISIBLE }
        }
        btn_comment_voice.setOnClickListener { toggleVoiceMode() }

        btn_record_cancel.setOnClickListener { stopRecording(false) }
        btn_record_done.setOnClickListener { stopRecording(true) }
        // Hold-to-speak gesture: down starts recording, move decides between cancel and send, and
        // up or cancel stops. Returning true for every handled action keeps the rest of the
        // gesture coming to this listener.
        tv_hold_speak.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Ignored while an earlier voice comment is still uploading.
                    if (sending) return@setOnTouchListener true
                    cancelRecording = false
                    touchStartY = event.rawY
                    touchStartX = event.rawX
                    if (isAdded) {
                        try {
                            // Each recording gets its own timestamped file under cacheDir/voice,
                            // and the directory is created if needed.
                            val dir = File(requireContext().cacheDir, "voice").apply { mkdirs() }
                            val file = File(dir, "rec_${System.currentTimeMillis()}.m4a")
                            // The MediaRecorder constructor that takes a Context exists from
                            // Android 12 (API 31); older devices use the no-argument one.
                            val media = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(requireContext()) else MediaRecorder()
                            // The fields are set before prepare and start, so a failure in either
                            // reaches the catch below with the recorder and its file to clean up.
                            recorder = media
                            voiceFile = file
                            media.apply {
                                // MediaRecorder needs this setter order: source, output format,
                                // encoder and its parameters, output file, then prepare and start.
                                // The result is mono AAC in an MPEG-4 container at 16 kHz and 32
                                // kbit/s.
                                setAudioSource(MediaRecorder.AudioSource.MIC)
                                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                                setAudioSamplingRate(16000)
                                setAudioEncodingBitRate(32000)
                                setAudioChannels(1)
                                setOutputFile(file.absolutePath)
                                prepare()
                                start()
                            }
                            recordSeconds = 0
                            ll_emoji_panel.visibility = View.GONE
                            hideKeyboard()
                            showVoiceOverlay()
                            updateTimer()
                            // The first tick comes one second after start, so recordSeconds
                            // reaches 1 only if the hold lasts at least a second.
                            timerHandler.postDelayed(timerTask, 1000)
                        } catch (e: Exception) {
                            // Releases the stored recorder, clears the fields and deletes a
                            // leftover file, so no half-started state survives the failure and
                            // the later branches treat the gesture as not recording.
                            runCatching { recorder?.release() }
                            recorder = null
                            voiceFile?.delete()
                            voiceFile = null
                            Toast.makeText(requireContext(), "录音启动失败：${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                    // The pressed-state styling is applied only when recording actually started.
                    if (recorder != null) {
                        view?.findViewById<View>(R.id.ll_comment_input)?.setBackgroundColor(0xFFD6D7D9.toInt())
                        tv_hold_speak.setBackgroundResource(R.drawable.bg_comment_hold_pressed)
                        tv_hold_speak.text = "松开 发送"
                    }
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Moves without an active recording, for example after a start failure, are
                    // consumed and ignored.
                    if (recorder == null) return@setOnTouchListener true
                    val metrics = resources.displayMetrics
                    val upDistance = touchStartY - event.rawY
                    val leftDistance = touchStartX - event.rawX
                    // The thresholds are in dp. With density 3.0, a drag of more than 240 px up or
                    // more than 330 px left marks the recording for cancel, and dragging back
                    // below both turns cancel off again.
                    cancelRecording = upDistance > 80 * metrics.density || leftDistance > 110 * metrics.density
                    tv_hold_speak.text = if (cancelRecording) "松开 取消" else "松开 发送"
                    updateBubbleText()
                    updateBubbleState(cancelRecording)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (recorder != null) {
                        // A system-cancelled gesture always discards the recording, whatever the
                        // drag state.
                        val cancel = cancelRecording || event.action == MotionEvent.ACTION_CANCEL
                        stopRecording(!cancel)
                    }
                    true
                }
                else -> false
            }
        }

        // The isAdded check keeps requireContext from throwing if the callback runs while the
        // fragment is detached.
        VoicePlayer.setOnError { msg -> if (isAdded) Toast.makeText(requireContext(), "语音播放失败：$msg", Toast.LENGTH_SHORT).show() }

        // Both builders read selectedEmojiTab, which starts at the first group.
        buildEmojiTabs()
        buildEmojiGrid()

        // Sends a DEL key-down to the field, so deletion goes through the editor's own backspace
        // handling.
        btn_emoji_del.setOnClickListener { et_comment.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) }
        et_comment.setOnClickListener { hideEmojiPanel() }
        et_comment.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) hideEmojiPanel()
        }

        val decor = activity?.window?.decorView
        if (decor != null) {
            layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                val r = Rect(); decor.getWindowVisibleDisplayFrame(r)
            }
            decor.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        }
        // The keyboard's send action does the same as the send button.
        et_comment.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) { sendComment(); true } else false
        }

        // Checked after all listeners are wired. With a non-positive type or id, only a toast is
        // shown and no load is started.
        if (targetType <= 0 || targetId <= 0) {
            Toast.makeText(requireContext(), "参数错误", Toast.LENGTH_SHORT).show()
            return
        }

        // The initial load passes true, the same flag that loadList forwards as refresh.
        lifecycleScope.launch { loadComments(true) }
    }

    // Updates the like state of a top-level comment or of one of its replies.
    internal fun applyLike(commentId: Int, liked: Boolean, likeCount: Int) {
        // commentId may belong to a top-level item or to one of its replies, so each top-level
        // item is checked for both. Items are replaced with copies, and a top-level item is
        // rewritten only when one of its replies matched. For example, liking reply 42 under item
        // 7 leaves item 7's own counts alone and rebuilds its replies list with reply 42's new
        // likeCount and liked.
        for (i in comments.indices) {
            val item = comments[i]
            if (item.id == commentId) {
                comments[i] = item.copy(likeCount = likeCount, liked = liked)
            } else {
                val replies = item.replies
                if (replies != null) {
                    var changed = false
                    val updated = replies.map { reply ->
                        if (reply.id == commentId) {
                            changed = true
                            reply.copy(likeCount = likeCount, liked = liked)
                        } else {
                            reply
                        }
                    }
                    if (changed) {
                        comments[i] = item.copy(replies = updated)
                    }
                }
            }
        }
        // One full refresh after the scan, because the position of the changed row is not tracked.
        adapter.notifyDataSetChanged()
    }

    private fun like(comment: CommentItem) {
        // A comment without an id cannot be liked or deleted; the call returns silently.
        val commentId = comment.id ?: return
        lifecycleScope.launch { likeCommentCoroutine(this@CommentFragment, commentId) }
    }

    internal fun loadList(refresh: Boolean) {
        lifecycleScope.launch { loadComments(refresh) }
    }

    private fun setTarget(comment: CommentItem, isSubReply: Boolean) {
        val name = comment.nickname ?: "用户"
        replyTarget = if (isSubReply) {
            // For a sub-reply, the root is the clicked comment's parentId when that is non-zero,
            // otherwise its own id, and the clicked comment's author becomes replyToUserId. For
            // example, tapping reply 42 (parentId 7, user 5) gives ReplyTarget(7, 5, ...), and
            // tapping top-level comment 7 as a sub-reply gives root 7.
            ReplyTarget(rootId = if (comment.parentId != 0) comment.parentId else (comment.id ?: 0), replyToUserId = comment.userId ?: 0, hint = "回复 @$name")
        } else {
            // A plain reply to a top-level comment uses that comment's id as root and 0 as
            // replyToUserId.
            ReplyTarget(rootId = comment.id ?: 0, replyToUserId = 0, hint = "回复 @$name")
        }
        ll_reply_hint.visibility = View.VISIBLE
        tv_reply_hint.text = replyTarget?.hint
        et_comment.hint = replyTarget?.hint
        // Focusing the field and asking for the soft keyboard puts the user straight into typing
        // the reply.
        et_comment.requestFocus()
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(et_comment, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun confirmDelete(comment: CommentItem) {
        val commentId = comment.id ?: return
        // Deletion runs only after the user confirms; the negative button just closes the dialog.
        AlertDialog.Builder(requireContext())
            .setMessage("确定删除这条评论吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ -> lifecycleScope.launch { deleteCommentCoroutine(this@CommentFragment, commentId) } }
            .show()
    }

    fun clearReplyTarget() {
        // Resets to a top-level comment and restores the default hint.
        replyTarget = null
        ll_reply_hint.visibility = View.GONE
        et_comment.hint = "说点什么吧~"
    }

    fun hideEmojiPanel() {
        if (ll_emoji_panel.visibility == View.VISIBLE) {
            ll_emoji_panel.visibility = View.GONE
        }
    }

    private fun toggleVoiceMode() {
        // Switching modes is blocked during a recording and during an upload, so the input bar
        // cannot change under an active gesture or send.
        if (recorder != null || sending) return
        if (voiceMode) {
            // Leaving voice mode needs no permission; it only restores the text field and the send
            // button.
            voiceMode = false
            et_comment.visibility = View.VISIBLE
            tv_hold_speak.visibility = View.GONE
            btn_comment_send.visibility = View.VISIBLE
            btn_comment_voice.setImageResource(R.drawable.ic_comment_mic)
            return
        }
        // With the permission already granted, voice mode starts at once. Otherwise it waits for
        // onRequestPermissionsResult, which calls startVoiceMode on a grant.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startVoiceMode()
        } else {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1001)
        }
    }

    private fun startVoiceMode() {
        // Guarded by isAdded because it is also reached from the permission callback, and
        // requireContext inside hideKeyboard throws when the fragment is detached.
        if (!isAdded) return
        voiceMode = true
        et_comment.visibility = View.GONE
        tv_hold_speak.visibility = View.VISIBLE
        btn_comment_send.visibility = View.GONE
        tv_hold_speak.text = "按住 说话"
        tv_hold_speak.setBackgroundResource(R.drawable.bg_comment_input)
        view?.findViewById<View>(R.id.ll_comment_input)?.setBackgroundColor(0xFFF2F2F2.toInt())
        btn_comment_voice.setImageResource(R.drawable.ic_comment_keyboard)
        ll_emoji_panel.visibility = View.GONE
        hideKeyboard()
    }

    private fun sendComment() {
        // Blank or whitespace-only input is rejected before any network call.
        val content = et_comment.text?.toString()?.trim() ?: ""
        if (content.isEmpty()) {
            Toast.makeText(requireContext(), "请输入评论内容", Toast.LENGTH_SHORT).show()
            return
        }
        // content and target are captured before the launch, so later edits or a new reply target
        // do not change what is posted.
        val target = replyTarget
        lifecycleScope.launch {
            try {
                // postCommentCoroutine runs on the IO dispatcher, and its result is handled back
                // on the main thread, where the views are updated.
                val response = withContext(Dispatchers.IO) {
                    postCommentCoroutine(target, this@CommentFragment, content)
                }
                // Only a status of exactly "success" counts. Any other status, or a thrown
                // exception, leaves the typed text and the reply target in place for a retry.
                if (response.status == "success") {
                    et_comment.setText("")
                    clearReplyTarget()
                    ll_emoji_panel.visibility = View.GONE; hideKeyboard()
                    // Reloads with refresh = false, then scrolls to the top position.
                    loadList(false)
                    comment_recycler.scrollToPosition(0)
                } else {
                    Toast.makeText(requireContext(), "发布失败，请重试", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                context?.let { Toast.makeText(it, "发布出错：${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun hideKeyboard() {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(et_comment.windowToken, 0)
    }

    private fun showVoiceOverlay() {
        // Removing any earlier overlay first keeps repeated calls from stacking overlays or wave
        // loops.
        removeVoiceOverlay()
        val act = activity ?: return
        // The overlay is added to the activity's decor view, so it sits above the whole window
        // rather than inside this fragment's layout.
        val root = act.window.decorView as? ViewGroup ?: return
        val overlay = layoutInflater.inflate(R.layout.view_voice_recording, root, false)
        val waveRow = overlay.findViewById<LinearLayout>(R.id.ll_wave)
        val metrics = resources.displayMetrics
        // Bars are 2 dp wide with a 1.6 dp start margin and start 8 dp tall. With density 3.0 that
        // gives 6 px wide, 4 px apart (1.6 × 3 = 4.8, truncated) and 24 px tall.
        val barWidth = (2f * metrics.density).toInt()
        val barGap = (1.6f * metrics.density).toInt()
        waveBars.clear()
        repeat(30) {
            val bar = View(act).apply {
                layoutParams = LinearLayout.LayoutParams(barWidth, (8 * metrics.density).toInt()).apply { marginStart = barGap }
                setBackgroundColor(0xFF14601C.toInt())
            }
            waveRow.addView(bar)
            waveBars += bar
        }
        root.addView(overlay)
        voiceOverlay = overlay
        // Keep the overlay below the top edge of the content area.
        val content = act.findViewById<ViewGroup>(android.R.id.content)
        // The top margin is the content view's top minus the decor's top in window coordinates,
        // clamped to 0 when negative. It is applied only when the overlay's parameters are
        // FrameLayout ones. For example, content at window y 210 and a decor at 0 give a topMargin
        // of 210.
        if (content != null) {
            val contentLoc = IntArray(2)
            content.getLocationInWindow(contentLoc)
            val rootLoc = IntArray(2)
            root.getLocationInWindow(rootLoc)
            (overlay.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
                val top = contentLoc[1] - rootLoc[1]
                lp.topMargin = if (top < 0) 0 else top
                overlay.layoutParams = lp
            }
        }
        // The hold button's size and window position are only reliable after layout, so the bubble
        // is added in a post. It is skipped when the button is gone or not yet measured.
        overlay.post {
            val hold = view?.findViewById<View>(R.id.tv_hold_speak)
            if (hold == null || hold.width <= 0 || hold.height <= 0) return@post
            val holdLoc = IntArray(2); hold.getLocationInWindow(holdLoc)
            val overlayLoc = IntArray(2); overlay.getLocationInWindow(overlayLoc)
            val bubble = TextView(act).apply {
                setBackgroundResource(R.drawable.bg_comment_hold_pressed)
                gravity = Gravity.CENTER
                setTextColor(0xFF333845.toInt())
                textSize = 15f
                setTypeface(null, Typeface.BOLD)
                text = (hold as? TextView)?.text ?: "松开 发送"
            }
            val params = FrameLayout.LayoutParams(hold.width, hold.height).apply {
                // Window coordinates are converted into the overlay's own frame, so the bubble
                // sits exactly over the real hold button under the finger.
                leftMargin = holdLoc[0] - overlayLoc[0]
                topMargin = holdLoc[1] - overlayLoc[1]
            }
            (overlay as ViewGroup).addView(bubble, params)
            dragBubble = bubble
            updateBubbleText()
        }
        // Starts in the send state and begins the wave animation. waveTask stops itself once
        // recorder or voiceOverlay becomes null.
        updateBubbleState(false)
        waveHandler.post(waveTask)
    }

    private fun updateBubbleText() {
        dragBubble?.apply {
            // Copies the hold button's current text and picks the styling from cancelRecording. It
            // does nothing before the bubble exists.
            text = requireView().findViewById<TextView>(R.id.tv_hold_speak).text
            setBackgroundResource(if (cancelRecording) R.drawable.bg_comment_hold_cancel else R.drawable.bg_comment_hold_pressed)
            setTextColor(if (cancelRecording) 0xFFF2F2F2.toInt() else 0xFF333845.toInt())
        }
    }

    private fun updateBubbleState(cancel: Boolean) {
        val overlay = voiceOverlay ?: return
        // Tints the bubble and its tail, and shrinks the bubble wrapper to 90% over 120 ms when
        // cancelling or restores full size otherwise. It also swaps the state label and the
        // styling of the cancel pill.
        val bubbleColorValue = if (cancel) 0xFFF5455C.toInt() else 0xFF95EC69.toInt()
        overlay.findViewById<View>(R.id.fl_voice_bubble).backgroundTintList = ColorStateList.valueOf(bubbleColorValue)
        overlay.findViewById<View>(R.id.v_voice_tail).backgroundTintList = ColorStateList.valueOf(bubbleColorValue)
        overlay.findViewById<View>(R.id.ll_voice_bubble_wrap).animate()
            .scaleX(if (cancel) 0.9f else 1f).scaleY(if (cancel) 0.9f else 1f).setDuration(120).start()
        overlay.findViewById<TextView>(R.id.tv_voice_state).text = if (cancel) "松手 取消" else "松手 发语音"
        overlay.findViewById<TextView>(R.id.tv_voice_cancel)?.apply {
            setBackgroundResource(if (cancel) R.drawable.bg_voice_pill_white else R.drawable.bg_voice_pill)
            setTextColor(if (cancel) 0xFF1A1A1A.toInt() else Color.WHITE)
        }
    }

    private fun removeVoiceOverlay() {
        // waveTask is cancelled and the references dropped before the view is removed, so no
        // pending tick resizes the bars of a detached overlay.
        waveHandler.removeCallbacks(waveTask)
        waveBars.clear()
        dragBubble = null
        (voiceOverlay?.parent as? ViewGroup)?.removeView(voiceOverlay)
        voiceOverlay = null
    }

    private fun buildEmojiTabs() {
        // Rebuilt from scratch on every tab change, so only the selected tab carries the selected
        // background.
        ll_emoji_tabs.removeAllViews()
        val d = resources.displayMetrics.density
        emojiGroups.forEachIndexed { index, group ->
            val tab = TextView(requireContext()).apply {
                text = group.icon
                textSize = 20f
                gravity = Gravity.CENTER
                // Zero width with weight 1 gives every tab an equal share of the row.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                alpha = 1f
                // 默认显示彩色，选中的tab加深底色
                setBackgroundResource(if (index == selectedEmojiTab) R.drawable.bg_emoji_tab_selected else 0)
                setOnClickListener {
                    if (selectedEmojiTab != index) {
                        selectedEmojiTab = index
                        buildEmojiTabs() // 重新构建以更新底色
                        buildEmojiGrid()
                        // The grid's scroll view returns to the first page for the new group.
                        hsv_emoji.scrollTo(0, 0)
                    }
                }
            }
            (tab.layoutParams as LinearLayout.LayoutParams).setMargins((4 * d).toInt(), (6 * d).toInt(), (4 * d).toInt(), (6 * d).toInt())
            ll_emoji_tabs.addView(tab)
        }
    }

    private fun buildEmojiGrid() {
        ll_emoji.removeAllViews()
        val d = resources.displayMetrics.density
        // Items are split into pages of 32 (8 × 4), and each page into rows of 8. Every page is
        // the screen width minus 16 dp. A group of 40 would give one full page and a second page
        // holding one row of 8.
        val columns = 8
        val rowsPerPage = 4
        val pageSize = columns * rowsPerPage
        val sizePx = (46 * d).toInt()
        val pageWidth = resources.displayMetrics.widthPixels - (16 * d).toInt()
        val items = emojiGroups[selectedEmojiTab].items
        items.chunked(pageSize).forEach { pageItems ->
            val page = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(pageWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            pageItems.chunked(columns).forEach { rowItems ->
                val row = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                rowItems.forEach { emoji ->
                    row.addView(TextView(requireContext()).apply {
                        text = emoji
                        textSize = 28f
                        gravity = Gravity.CENTER
                        layoutParams = LinearLayout.LayoutParams(sizePx, sizePx)
                        // Tapping appends the emoji to the end of the field's text, not at the
                        // cursor.
                        setOnClickListener { et_comment.append(emoji) }
                    })
                }
                // Short rows are padded with empty cells of the same size, so centred rows keep
                // their columns lined up with full rows. For example, a last row of 5 gets 3
                // spacers.
                repeat(columns - rowItems.size) {
                    row.addView(View(requireContext()).apply { layoutParams = LinearLayout.LayoutParams(sizePx, sizePx) })
                }
                page.addView(row)
            }
            ll_emoji.addView(page)
        }
    }

    /**
     * Runs once per second while recording and returns without rescheduling once recorder is null.
     * At 15 seconds it stops and sends automatically.
     */
    private val timerTask = object : Runnable {
        override fun run() {
            if (recorder == null) return
            recordSeconds++
            updateTimer()
            if (recordSeconds >= 15) stopRecording(true) else timerHandler.postDelayed(this, 1000)
        }
    }

    private val waveTask = object : Runnable {
        override fun run() {
            if (recorder == null || voiceOverlay == null) return
            val scale = resources.displayMetrics.density
            waveBars.forEachIndexed { index, bar ->
                val lp = bar.layoutParams
                // edgeFactor is 1 at the middle bar (index 15) and falls linearly toward 0 at
                // index 0, so the wave peaks in the centre. Base height runs from 5 dp at index 0
                // to 23 dp at index 15, and index 29 gives 6.
                val edgeFactor = 1f - abs(index - 15) / 15f
                val baseHeight = (5 + 18 * edgeFactor).toInt()
                // randomFactor lies between 0.5 and 1.4, and the result is clamped to 3–26 dp. For
                // example, at density 2.0 the middle bar with a factor of 1.4 gives 23 × 1.4 × 2 =
                // 64.4 px, which is clamped to 52 px.
                val randomFactor = 0.5f + Math.random().toFloat() * 0.9f
                lp.height = (baseHeight * randomFactor * scale).toInt().coerceIn((3 * scale).toInt(), (26 * scale).toInt())
                bar.layoutParams = lp
            }
            // Reschedules every 90 ms until recording ends or the overlay is removed.
            waveHandler.postDelayed(this, 90)
        }
    }

    private fun updateTimer() {
        // Capped at 15, so minutes is always 0 and the display never passes the limit. For
        // example, recordSeconds 7 shows 0:07 on the button and 00:07 / 00:15 in the overlay.
        val visibleSeconds = recordSeconds.coerceAtMost(15)
        val minutes = visibleSeconds / 60
        val seconds = String.format("%02d", visibleSeconds % 60)
        // While the drag is in the cancel zone, the button shows only the cancel text, without the
        // time.
        requireView().findViewById<TextView>(R.id.tv_hold_speak).text = if (cancelRecording) "松开 取消" else "松开 发送  $minutes:$seconds"
        updateBubbleText()
        requireView().findViewById<TextView>(R.id.tv_record_time).text = "正在录音 $minutes:$seconds / 0:15"
        voiceOverlay?.findViewById<TextView>(R.id.tv_voice_time)?.text = String.format("%02d:%02d / 00:15", minutes, visibleSeconds % 60)
    }

    private fun stopRecording(send: Boolean) {
        // Stopping the timer first keeps a pending tick from calling stopRecording again.
        timerHandler.removeCallbacks(timerTask)
        // The length sent with the upload is clamped to 1–15 s, while tooShort uses the raw count.
        // So 0 s (released before the first tick) is rejected, and 7 stays 7.
        val realSeconds = recordSeconds.coerceIn(1, 15)
        val tooShort = recordSeconds < 1
        val file = voiceFile
        val rec = recorder
        // The fields are cleared before the recorder is stopped, so timerTask, waveTask and the
        // touch handler all treat recording as over from here on.
        recorder = null; voiceFile = null
        requireView().findViewById<LinearLayout>(R.id.ll_record_panel).visibility = View.GONE
        removeVoiceOverlay(); cancelRecording = false
        tv_hold_speak.text = "按住 说话"
        tv_hold_speak.setBackgroundResource(R.drawable.bg_comment_input)
        view?.findViewById<View>(R.id.ll_comment_input)?.setBackgroundColor(0xFFF2F2F2.toInt())
        if (rec != null) {
            try {
                // MediaRecorder.stop throws when no valid audio was captured. Any exception here
                // is ignored, and the file checks below decide the outcome.
                rec.stop()
            } catch (e: Exception) {
            }
        }
        runCatching { rec?.release() }
        // Discarding (send = false) deletes the file and ends here, leaving the reply target and
        // the typed text untouched.
        if (!send) { file?.delete(); return }
        if (tooShort || file == null || !file.exists() || file.length() <= 0L) {
            Toast.makeText(requireContext(), "说话时间太短，请重试", Toast.LENGTH_SHORT).show()
            file?.delete(); return
        }
        // Files over 2 MiB (2,097,152 bytes) are rejected and deleted.
        if (file.length() > 2 * 1024 * 1024) {
            Toast.makeText(requireContext(), "语音过大，请缩短后再发", Toast.LENGTH_SHORT).show()
            file.delete(); return
        }
        // The context is taken here and passed to the upload, which runs later on lifecycleScope.
        val ctx = context ?: return
        // Set before the upload launches; this method never clears it.
        sending = true
        // Any text typed in the field and the current reply target are sent along with the voice
        // file.
        val caption = et_comment.text?.toString()?.trim() ?: ""
        val target = replyTarget
        lifecycleScope.launch { uploadVoiceCoroutine(ctx, file, this@CommentFragment, caption, target, realSeconds) }
    }

    override fun onDestroyView() {
        val decor = activity?.window?.decorView
        // Removes the listener from the same decor view it was added to, and does nothing when
        // none was registered.
        layoutListener?.let { decor?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        layoutListener = null
        super.onDestroyView()
        // Playback and any overlay are torn down with the view, because the overlay lives on the
        // activity's window, not in this fragment's layout.
        VoicePlayer.stop(); removeVoiceOverlay()
        // Exceptions from unregisterRefresh are ignored, so view teardown always completes.
        runCatching { adapter.unregisterRefresh() }
    }
}
