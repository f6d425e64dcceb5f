/*
 * Shows the primary phonetic symbols one at a time, with DJ/KK tabs, audio playback, a comment
 * count, and prev/next buttons that end in the quiz. The list loads once per view creation, and a
 * load still running when the view goes is cancelled with it. Click handlers change currentIndex
 * and showKk, and showCurrentSymbol or showTab redraw the screen from
 * symbols[currentIndex]. There is a single MediaPlayer, and playingView marks the button that is
 * playing. playUrl releases the old player and restores its button before it starts a new one, and
 * the completion and error callbacks restore the label afterwards.
 */
package com.example.abcgrammar.activity

import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.network.PhoneticSymbolVO
import com.example.abcgrammar.activity.network.RetrofitClient
import com.example.abcgrammar.activity.network.UsageTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

class PhoneticLearnFragment : Fragment() {

    /**
     * Stays empty until the load succeeds. Redraw methods return early on an empty list, and click
     * handlers use getOrNull.
     */
    private var symbols: List<PhoneticSymbolVO> = emptyList()
    /**
     * Kept within 0..size-1 by the prev/next handlers and saved across recreation.
     */
    private var currentIndex = 0
    private var showKk = false // true 显示 KK，false 显示 DJ
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Button currently showing the playing label, so it can be restored when another sound starts
     * or this one ends.
     */
    private var playingView: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_phonetic_learn, container, false)
    }

    override fun onResume() {
        super.onResume()
        UsageTracker.enterModule(UsageTracker.Module.PHONETIC)
    }

    override fun onPause() {
        super.onPause()
        UsageTracker.exitModule(UsageTracker.Module.PHONETIC)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("currentIndex", currentIndex)
        outState.putBoolean("showKk", showKk)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The restored showKk is later overwritten with false by showCurrentSymbol once the list
        // arrives, so only the index carries through. A view recreated from the back stack has no
        // saved state and keeps the index it had.
        currentIndex = savedInstanceState?.getInt("currentIndex", 0) ?: currentIndex
        showKk = savedInstanceState?.getBoolean("showKk", false) ?: false

        // Tab 切换：DJ / KK
        requireView().findViewById<TextView>(R.id.detail_btn_dj).setOnClickListener {
            showTab(false)
        }

        requireView().findViewById<TextView>(R.id.detail_btn_kk).setOnClickListener {
            showTab(true)
        }

        // 播放音标读音（对应当前 tab 走的是哪套音标）
        requireView().findViewById<TextView>(R.id.detail_btn_play).setOnClickListener {
            val vo = symbols.getOrNull(currentIndex) ?: return@setOnClickListener
            // 优先用当前 tab 对应的音频 URL；后端没配该音频则兜底到通用发音
            val urlPath = (if (showKk) vo.kkAudioUrl else null) ?: vo.djAudioUrl
            if (!urlPath.isNullOrEmpty()) {
                playUrl(RetrofitClient.resolveUrl(urlPath)!!,
                    requireView().findViewById<TextView>(R.id.detail_btn_play))
            } else {
                playSymbol(vo, requireView().findViewById(R.id.detail_btn_play))
            }
        }

        // 播放示例单词发音
        requireView().findViewById<TextView>(R.id.detail_btn_play_example).setOnClickListener {
            val vo = symbols.getOrNull(currentIndex) ?: return@setOnClickListener
            // This button always goes through playSymbol, meaning the word's US audio, whichever
            // tab is active.
            playSymbol(vo, requireView().findViewById(R.id.detail_btn_play_example))
        }

        // 上一个
        requireView().findViewById<Button>(R.id.btn_learn_prev).setOnClickListener {
            if (currentIndex > 0) {
                currentIndex--
                showCurrentSymbol()
            }
        }

        // 下一个 / 学完
        requireView().findViewById<Button>(R.id.btn_learn_next).setOnClickListener {
            // With an empty list, size - 1 is -1, so 0 < -1 is false and a tap goes straight to
            // the quiz.
            if (currentIndex < symbols.size - 1) {
                currentIndex++
                showCurrentSymbol()
            } else {
                // 学完了，跳转测验
                findNavController().navigate(R.id.phoneticQuizFragment)
            }
        }

        requireView().findViewById<LinearLayout>(R.id.ll_phonetic_learn_comment).setOnClickListener {
            val vo = symbols.getOrNull(currentIndex) ?: return@setOnClickListener
            // Entries without targetId have no comment list, so the tap does nothing.
            val id = vo.targetId ?: return@setOnClickListener
            val args = Bundle().apply {
                // The same targetType 3 is passed to getComments in showCurrentSymbol, so the
                // count and this page refer to the same comments.
                putInt("targetType", 3)
                putInt("targetId", id)
                putString("title", vo.symbol ?: "")
            }
            findNavController().navigate(R.id.action_phoneticLearnFragment_to_commentFragment, args)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            val resp = try {
                withContext(Dispatchers.IO) {
                    RetrofitClient.getApiService().getPhoneticPrimary().execute().body()
                }
            } catch (e: IOException) {
                null
            }
            // Needs a non-null body, status "success" and a non-empty items list. Otherwise, as
            // when the network fails, symbols stays empty, and only the toast shows.
            if (resp != null && resp.status == "success" && resp.items?.isNotEmpty() == true) {
                symbols = resp.items
                showCurrentSymbol()
            } else {
                Toast.makeText(requireActivity(), "获取音标数据失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showCurrentSymbol() {
        if (symbols.isEmpty()) return
        // Indexing is direct because currentIndex only moves within 0..size-1 once the list is
        // non-empty.
        val vo = symbols[currentIndex]

        // 进度
        requireView().findViewById<TextView>(R.id.tv_learn_progress).text = "${currentIndex + 1}/${symbols.size}"

        // 重置播放按钮状态
        for (btn in listOf(
            requireView().findViewById<TextView>(R.id.detail_btn_play),
            requireView().findViewById<TextView>(R.id.detail_btn_play_example)
        )) {
            // Only the labels are reset here. A sound from the previous symbol keeps playing until
            // it ends or another play call releases the player.
            restoreViewText(btn)
        }
        // Each symbol opens on the DJ tab, whatever tab was active before.
        showKk = false
        playingView = null

        // 默认显示 DJ
        requireView().findViewById<TextView>(R.id.detail_symbol).text = "/${(vo.symbol ?: "")}/"
        updateTabStyles()

        // 描述
        requireView().findViewById<TextView>(R.id.detail_desc).text = vo.description ?: "—"
        requireView().findViewById<TextView>(R.id.detail_example).text = vo.example ?: "—"
        requireView().findViewById<TextView>(R.id.detail_pattern).text = vo.pattern ?: "—"

        // 按钮显示
        val isLast = currentIndex == symbols.size - 1
        // At the first item, prev is disabled and dimmed to 0.4 alpha.
        requireView().findViewById<Button>(R.id.btn_learn_prev).isEnabled = currentIndex > 0
        requireView().findViewById<Button>(R.id.btn_learn_prev).alpha = if (currentIndex > 0) 1.0f else 0.4f
        // On the last item, the next button keeps the same handler, which now navigates to the
        // quiz.
        requireView().findViewById<Button>(R.id.btn_learn_next).text = if (isLast) "学完了，开始测验" else "下一个"
        requireView().findViewById<TextView>(R.id.tv_learn_done_hint).visibility = if (isLast) View.VISIBLE else View.GONE

        // 加载该音标的评论条数（无评论也显示"评论区"文字入口）
        vo.targetId?.let { targetId ->
            val tvTitle = requireView().findViewById<TextView>(R.id.tv_phonetic_learn_comment)
            tvTitle.text = "评论区"
            // Each redraw launches its own count request. The label shows the plain text until the
            // response arrives and keeps it if the body is null, the network fails or the user
            // has moved on to another symbol.
            viewLifecycleOwner.lifecycleScope.launch {
                val resp = try {
                    withContext(Dispatchers.IO) {
                        RetrofitClient.getApiService().getComments(3, targetId).execute().body()
                    }
                } catch (e: IOException) {
                    null
                }
                if (symbols.getOrNull(currentIndex)?.targetId != targetId) return@launch
                // Only comments with a non-null id are counted. Example: three with ids and one
                // without gives "评论区 (3)".
                val size = resp?.data?.mapNotNull { it.id }?.size ?: 0
                tvTitle.text = if (size > 0) "评论区 ($size)" else "评论区"
            }
        }
    }

    /**
     * Only the symbol text and tab styles change. Other fields and any playing sound stay as they
     * are.
     */
    private fun showTab(useKk: Boolean) {
        if (symbols.isEmpty()) return
        showKk = useKk
        val vo = symbols[currentIndex]
        val displayText = if (showKk) {
            // KK falls back to the DJ symbol, then to an empty string. Example: kkSymbol null and
            // symbol "e" shows "/e/".
            vo.kkSymbol ?: vo.symbol ?: ""
        } else {
            vo.symbol ?: ""
        }
        requireView().findViewById<TextView>(R.id.detail_symbol).text = "/$displayText/"
        updateTabStyles()
    }

    /**
     * The selected tab gets the active background and text colour, and the other gets the normal
     * ones. showTab and showCurrentSymbol both rely on this after changing showKk.
     */
    private fun updateTabStyles() {
        if (showKk) {
            // KK 被选中
            requireView().findViewById<TextView>(R.id.detail_btn_kk).setBackgroundResource(R.drawable.bg_tab_active)
            requireView().findViewById<TextView>(R.id.detail_btn_kk).setTextColor(0xFF4A90D9.toInt())
            requireView().findViewById<TextView>(R.id.detail_btn_dj).setBackgroundResource(R.drawable.bg_tab_normal)
            requireView().findViewById<TextView>(R.id.detail_btn_dj).setTextColor(0xFF888888.toInt())
        } else {
            // DJ 被选中
            requireView().findViewById<TextView>(R.id.detail_btn_dj).setBackgroundResource(R.drawable.bg_tab_active)
            requireView().findViewById<TextView>(R.id.detail_btn_dj).setTextColor(0xFF4A90D9.toInt())
            requireView().findViewById<TextView>(R.id.detail_btn_kk).setBackgroundResource(R.drawable.bg_tab_normal)
            requireView().findViewById<TextView>(R.id.detail_btn_kk).setTextColor(0xFF888888.toInt())
        }
    }

    /**
     * Requires wordId. Without it there is nothing to play and a toast is shown.
     */
    private fun playSymbol(vo: PhoneticSymbolVO, btnPlay: TextView?) {
        val wordId = vo.wordId
        if (wordId == null) {
            Toast.makeText(requireContext(), "该音标暂无发音素材", Toast.LENGTH_SHORT).show()
            return
        }
        // 没有 usAudioUrl 时按 wordId 走 /audio/phonetic
        val url = RetrofitClient.resolveUrl(vo.usAudioUrl)
            ?: RetrofitClient.resolveUrl("/audio/phonetic?wordId=$wordId&type=us")!!
        playUrl(url, btnPlay)
    }

    private fun playUrl(url: String, btnPlay: TextView?) {
        try {
            // Release runs in its own try so that a failure there still lets the new sound start.
            mediaPlayer?.release()
        } catch (_: Exception) {
        }
        try {
            mediaPlayer = null
            // Restores the previous button's label before this button takes over as playingView.
            playingView?.let { restoreViewText(it) }
            playingView = btnPlay

            btnPlay?.apply {
                // The original label is stored in tag only the first time, so a second play does
                // not save "⏸ 播放中..." as the original.
                if (tag == null) tag = text
                text = "⏸ 播放中..."
                alpha = 0.8f
            }
            mediaPlayer = MediaPlayer().apply {
                // Stored first, so a failing setDataSource leaves it for the catch to release.
                mediaPlayer = this
                setDataSource(url)
                // prepareAsync returns before the source is ready, so playback starts in the
                // prepared callback.
                setOnPreparedListener { it.start() }
                setOnCompletionListener { onPlaybackCompletion(btnPlay, it) }
                setOnErrorListener { mp, what, extra ->
                    onPlaybackError(btnPlay, mp, what, extra)
                }
                prepareAsync()
            }
        } catch (e: Exception) {
            // Covers setDataSource or prepareAsync throwing. The player is released, the button
            // restored and the error message shown.
            try { mediaPlayer?.release() } catch (_: Exception) {}
            mediaPlayer = null
            btnPlay?.let { restoreViewText(it) }
            playingView = null
            Toast.makeText(requireContext(), "播放失败: " + e.message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onPlaybackCompletion(btnPlay: TextView?, mp: MediaPlayer) {
        btnPlay?.let { restoreViewText(it) }
        playingView = null
    }

    private fun onPlaybackError(btnPlay: TextView?, mp: MediaPlayer, what: Int, extra: Int): Boolean {
        btnPlay?.let { restoreViewText(it) }
        playingView = null
        Toast.makeText(requireContext(), "播放失败，请检查网络或稍后重试", Toast.LENGTH_SHORT).show()
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true
    }

    private fun restoreViewText(btnPlay: TextView) {
        // Only playUrl sets tag. A button that was never played has no tag, so only its alpha is
        // reset.
        val originalText = btnPlay.tag as? String
        if (originalText != null) {
            btnPlay.text = originalText
        }
        btnPlay.alpha = 1.0f
    }

    override fun onDestroyView() {
        // Releases the player together with the view, so audio stops when the user leaves the
        // page.
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
        super.onDestroyView()
    }

}
