/*
 * Runs a listening quiz over phonetic symbols fetched from the phonetic service: a symbol's audio
 * plays and the user picks it from a grid holding one option per symbol. loadQuestions fills
 * allSymbols and pendingSymbols, then buildOptionGrid and showNextQuestion start the loop.
 * onOptionClicked removes correct picks from pendingSymbols and schedules the next question, while
 * wrong picks stay pending and add to passedMap. When pendingSymbols empties, per-symbol wrong
 * counts are merged into a JSON record in SharedPreferences, which onViewCreated and loadQuestions
 * read back. Answers are accepted once per question, and only once playback has been prepared or
 * has failed, tracked by audioReady.
 */
package com.example.abcgrammar.activity

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.network.PhoneticSymbolVO
import com.example.abcgrammar.activity.network.RetrofitClient
import com.example.abcgrammar.activity.network.UsageTracker
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 音标习题测试 Fragment
 * 48 个音标全部答对后才结束
 */
class PhoneticQuizFragment : Fragment() {

    /**
     * Full question set from the service; it is also the source of the option grid and of the
     * refill when a finished round restarts.
     */
    private var allSymbols = listOf<PhoneticSymbolVO>()
    private val pendingSymbols = mutableListOf<PhoneticSymbolVO>()   // 尚未通过的音标
    /**
     * Gets an entry the first time a symbol is answered, right or wrong, so its size drives the
     * progress count shown in showNextQuestion.
     */
    private val passedMap = mutableMapOf<Int, Int>()                // id -> 答错次数
    private var currentSymbol: PhoneticSymbolVO? = null
    private var mediaPlayer: MediaPlayer? = null
    private val optionViews = mutableListOf<TextView>()
    /**
     * Set true only once playback is prepared or has failed; onOptionClicked refuses answers while
     * it is false, and showNextQuestion resets it for each question.
     */
    private var audioReady = false
    private var answerCount = 0                                     // 总答题次数（含重复）
    /**
     * Restored Bundle, kept so loadQuestions and showNextQuestion can prefer the symbol id saved
     * in onSaveInstanceState; it is cleared only when a finished round is restarted.
     */
    private var savedState: Bundle? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_phonetic_quiz, container, false)

    override fun onResume() {
        super.onResume()
        // Paired with exitModule in onPause, so the PHONETIC module is entered and exited with
        // every resume and pause.
        UsageTracker.enterModule(UsageTracker.Module.PHONETIC)
    }

    override fun onPause() {
        super.onPause()
        UsageTracker.exitModule(UsageTracker.Module.PHONETIC)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 播放按钮
        requireView().findViewById<TextView>(R.id.btn_quiz_play).setOnClickListener { playCurrentSymbol() }
        // 隐藏音标和描述
        requireView().findViewById<TextView>(R.id.tv_quiz_symbol).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_quiz_desc).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_quiz_hint).text = "听发音，在下方 48 个音标中选出对应的一个"
        // 初始化进度文字（从本地读已掌握数）
        val progress = loadProgress()
        // Counts stored entries whose mastered flag is 1; e.g.
        // {"3":{"mastered":1},"7":{"mastered":0}} gives 1, and the text reads 已掌握 1/2, because the
        // total is the number of stored entries rather than the number of symbols.
        val masteredCount = progress.keys().asSequence().count { key ->
            progress.optJSONObject(key)?.optInt("mastered", 0) == 1
        }
        if (masteredCount > 0) {
            requireView().findViewById<TextView>(R.id.tv_quiz_progress).text =
                "已掌握 ${masteredCount}/${loadProgress().length()}"
        }
        savedState = savedInstanceState
        // 加载试题
        lifecycleScope.launch { loadQuestions() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the id is saved; a null id is stored as 0, which loadQuestions treats as nothing
        // saved.
        currentSymbol?.let { outState.putInt("currentSymbolId", it.id ?: 0) }
    }

    override fun onDestroyView() {
        releasePlayer()
        super.onDestroyView()
    }

    private suspend fun loadQuestions() {
        try {
            allSymbols = RetrofitClient.getPhoneticService().getPhoneticQuestions()
            // Fewer than four symbols stops here, before any grid is built, leaving only the hint
            // text.
            if (allSymbols.size < 4) {
                requireView().findViewById<TextView>(R.id.tv_quiz_hint).text = "题库数据不足，请稍后重试"
                return
            }
            // 从本地存储恢复掌握进度
            val progress = loadProgress()
            // Keys are symbol ids stored as strings; only entries whose mastered value is 1 are
            // kept, converted back to Int.
            val masteredIds = progress.keys().asSequence().mapNotNull { key ->
                progress.optJSONObject(key)?.optInt("mastered", 0)?.takeIf { it == 1 }?.let { key.toInt() }
            }.toSet()
            val savedId = savedState?.getInt("currentSymbolId", 0) ?: 0

            // 恢复未完成的题目
            if (savedId != 0) {
                // With a saved id, only unmastered symbols are pending, and the current one is the
                // pending symbol whose id is numerically nearest; e.g. saved 12 with pending ids
                // 10 and 13 picks 13.
                pendingSymbols.clear()
                pendingSymbols.addAll(allSymbols.filter { (it.id ?: 0) !in masteredIds })
                currentSymbol = if (pendingSymbols.isNotEmpty())
                    pendingSymbols.minByOrNull { kotlin.math.abs((it.id ?: 0) - savedId) }
                else null
                // showNextQuestion prefers the saved id, so the nearest symbol takes its place.
                currentSymbol?.id?.let { savedState?.putInt("currentSymbolId", it) }
            } else {
                // 首次进入或完成后重新开始
                pendingSymbols.clear()
                // Without a saved id, every symbol is pending and wrong counts start from zero.
                pendingSymbols.addAll(allSymbols)
                passedMap.clear()
                currentSymbol = null
            }
            // If every symbol was already mastered, the round restarts with all of them; otherwise
            // a random pending symbol is chosen when none was restored.
            if (pendingSymbols.isEmpty()) {
                pendingSymbols.addAll(allSymbols)
                currentSymbol = pendingSymbols[kotlin.random.Random.nextInt(pendingSymbols.size)]
            } else if (currentSymbol == null) {
                currentSymbol = pendingSymbols[kotlin.random.Random.nextInt(pendingSymbols.size)]
            }
            // The grid must exist before showNextQuestion resets option backgrounds and before
            // answers can highlight cells.
            buildOptionGrid()
            showNextQuestion()
        } catch (e: Exception) {
            // Any failure, including network errors, is shown only in the hint; the grid stays
            // empty. Once the user has left the page (the load is then cancelled) there is no
            // view to show it on.
            view?.findViewById<TextView>(R.id.tv_quiz_hint)?.text = "题库加载失败: ${e.message}"
        }
    }

    /**
     * Creates one equal-width cell per symbol; each cell's tag holds the symbol id, so
     * onOptionClicked can find the correct cell by its tag.
     */
    private fun buildOptionGrid() {
        val gridLayout = requireView().findViewById<GridLayout>(R.id.quiz_grid)
        gridLayout.removeAllViews()
        optionViews.clear()
        allSymbols.forEach { sym ->
            val btn = TextView(requireContext()).apply {
                text = "/${sym.symbol ?: ""}/"
                textSize = 18f
                setTextColor(0xFF1A1A1A.toInt())
                setBackgroundResource(R.drawable.bg_card_white)
                layoutParams = GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED, 1f),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f)
                ).apply {
                    // A width of 0 combined with column weight 1 makes GridLayout share the row
                    // width equally among the columns.
                    width = 0
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                    setMargins(6, 6, 6, 6)
                }
                gravity = android.view.Gravity.CENTER
                tag = sym.id
                isClickable = true
                setOnClickListener { onOptionClicked(this, sym) }
            }
            optionViews.add(btn)
            gridLayout.addView(btn)
        }
    }

    /**
     * Grades a pick against currentSymbol, colours the cells, updates passedMap and
     * pendingSymbols, and posts showNextQuestion after a delay.
     */
    private fun onOptionClicked(btn: TextView, selectedSym: PhoneticSymbolVO) {
        // The feedback stays visible from an answer until showNextQuestion draws the next
        // question; taps in between are not answers.
        if (requireView().findViewById<TextView>(R.id.tv_quiz_feedback).visibility == View.VISIBLE) return
        if (!audioReady) {
            Toast.makeText(requireContext(), "请先听发音", Toast.LENGTH_SHORT).show(); return
        }
        val target = currentSymbol ?: return
        val isCorrect = target.id == selectedSym.id
        val symId = target.id!!
        answerCount++

        // 高亮正确答案
        optionViews.forEach {
            // The correct cell is highlighted on every answer, so after a wrong pick both the
            // wrong cell and the right cell are coloured.
            if (it.tag == target.id) it.setBackgroundResource(R.drawable.bg_quiz_correct)
        }

        val feedbackText = requireView().findViewById<TextView>(R.id.tv_quiz_feedback)
        if (isCorrect) {
            // 答对了：加入 passedMap，标记为已掌握
            passedMap[symId] = (passedMap[symId] ?: 0)
            // removeAll by id drops the symbol however many times it appears, ending its
            // repetition.
            pendingSymbols.removeAll { it.id == symId }
            feedbackText.text = "✓ 答对了！(${pendingSymbols.size} 个待通过)"
            feedbackText.setTextColor(0xFF34A853.toInt())
            feedbackText.visibility = View.VISIBLE
            // Feedback for a correct answer stays for 700 ms, and for a wrong one 1100 ms, before
            // the next question is drawn.
            feedbackText.postDelayed({ if (view != null) showNextQuestion() }, 700)
        } else {
            // 答错了：累计答错次数，留在待通过列表中稍后再考
            btn.setBackgroundResource(R.drawable.bg_quiz_wrong)
            // The symbol stays in pendingSymbols, so it can be drawn again at random later.
            passedMap[symId] = (passedMap[symId] ?: 0) + 1
            feedbackText.text = "✗ 不对哦，注意听，稍后会再考到你"
            feedbackText.setTextColor(0xFFE53935.toInt())
            feedbackText.visibility = View.VISIBLE
            feedbackText.postDelayed({ if (view != null) showNextQuestion() }, 1100)
        }
    }

    /**
     * Either finishes the round when nothing is pending, or draws the next symbol, resets the UI
     * and schedules autoplay.
     */
    private fun showNextQuestion() {
        // 全部答对（pendingSymbols 为空）才结束
        if (pendingSymbols.isEmpty()) {
            releasePlayer()
            // Sum of all wrong counts this round; e.g. two symbols missed 2 and 1 times give 3.
            val totalWrongScore = passedMap.values.sum()
            // 保存掌握进度，答错次数累加到已有记录上
            val progress = loadProgress()
            // Each id answered this round is marked mastered, and its wrong count is added to the
            // stored one; e.g. a stored 2 plus 1 from this round saves 3.
            passedMap.forEach { (id, wrongTimes) ->
                val previousErrors = progress.optJSONObject(id.toString())?.optInt("errorTimes", 0) ?: 0
                progress.put(
                    id.toString(),
                    JSONObject().put("mastered", 1).put("errorTimes", previousErrors + wrongTimes)
                )
            }
            requireContext().getSharedPreferences("phonetic_progress", Context.MODE_PRIVATE).edit()
                .putString("progress", progress.toString()).apply()
            AlertDialog.Builder(requireContext())
                .setTitle("测验通过！")
                .setMessage("48 个音标已全部答对！\n共答题 ${answerCount} 次，累计答错 ${totalWrongScore} 次\n掌握进度已保存在本机")
                .setPositiveButton("好的") { _, _ ->
                    // 重置，从头再来
                    pendingSymbols.clear()
                    // Restarting refills every symbol and clears the saved state, so the following
                    // draws are purely random.
                    pendingSymbols.addAll(allSymbols)
                    passedMap.clear()
                    answerCount = 0
                    savedState?.clear()
                    showNextQuestion()
                }
                .setCancelable(false)
                .show()
            return
        }
        // 优先取回保存的题目，否则随机抽题
        val savedId = savedState?.getInt("currentSymbolId", 0) ?: 0
        // A saved id is reused while it is still pending; otherwise, or when there is none, a
        // uniformly random pending symbol is chosen, so a just-missed symbol may come right back.
        val next = if (savedId != 0)
            pendingSymbols.firstOrNull { it.id == savedId }
                ?: pendingSymbols[kotlin.random.Random.nextInt(pendingSymbols.size)]
        else pendingSymbols[kotlin.random.Random.nextInt(pendingSymbols.size)]
        Log.d("PhoneticQuiz", "[showNext] 当前题目：id=${next.id}, symbol=${next.symbol}, pendingList.size=${pendingSymbols.size}, passedMap.size=${passedMap.size}")
        currentSymbol = next
        // Blocks answers until the new audio has been prepared or has failed.
        audioReady = false
        requireView().findViewById<TextView>(R.id.tv_quiz_feedback).visibility = View.INVISIBLE
        // 进度显示：passedMap 条目数 / 总数
        val total = allSymbols.size
        // Counts symbols answered at least once this round, whether right or wrong.
        val mastered = passedMap.size
        requireView().findViewById<TextView>(R.id.tv_quiz_progress).text =
            "${mastered}/${total}"
        // 重置选项背景
        optionViews.forEach { it.setBackgroundResource(R.drawable.bg_card_white) }
        // 重置播放按钮
        resetPlayButton()
        // 自动播放
        Log.d("PhoneticQuiz", "[showNext] 400ms后自动播放，currentSymbol=${currentSymbol?.symbol}")
        // Autoplay waits 400 ms and is posted on a view, so it runs on the main thread after the
        // UI reset.
        requireView().findViewById<TextView>(R.id.tv_quiz_progress).postDelayed({ if (view != null) playCurrentSymbol() }, 400)
    }

    /**
     * Chooses the audio source: the symbol's own audioUrl first, then the example word's audio,
     * then a URL built from wordId with type us; with none of these, only a toast is shown.
     */
    private fun playCurrentSymbol() {
        val sym = currentSymbol
        Log.d("PhoneticQuiz", "[playCurrent] currentSymbol=$sym")
        if (sym == null) return
        val rawUrl = sym.audioUrl
        Log.d("PhoneticQuiz", "[playSymbol] 音标=${sym.symbol}, audioUrl=$rawUrl")
        if (!rawUrl.isNullOrEmpty()) {
            val url = RetrofitClient.resolveUrl(rawUrl)!!
            Log.d("PhoneticQuiz", "[playSymbol] 解析后完整URL=$url")
            playAudio(url)
        } else if (sym.wordId != null) {
            val fallback = "/audio/phonetic?wordId=${sym.wordId}&type=us"
            val url = RetrofitClient.resolveUrl(sym.exampleAudioUrl)
                ?: RetrofitClient.resolveUrl(fallback)!!
            Log.d("PhoneticQuiz", "[playSymbol] 用例词发音，完整URL=$url")
            playAudio(url)
        } else {
            Log.e("PhoneticQuiz", "[playSymbol] 该音标暂无发音素材")
            Toast.makeText(requireContext(), "该音标暂无发音素材", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Replaces any current player, marks the play button busy, and prepares asynchronously, so
     * fetching the URL does not block the main thread.
     */
    private fun playAudio(url: String) {
        try {
            releasePlayer()
            val playBtn = requireView().findViewById<TextView>(R.id.btn_quiz_play)
            // The button's original label is stored in its tag only once, so resetPlayButton can
            // restore it after any later play.
            if (playBtn.tag == null) {
                playBtn.tag = playBtn.text
            }
            playBtn.text = "⏸ 播放中..."
            playBtn.alpha = 0.8f
            mediaPlayer = MediaPlayer().apply {
                // Stored first, so a failing setDataSource leaves it for the catch to release.
                mediaPlayer = this
                setDataSource(url)
                setOnPreparedListener {
                    Log.d("PhoneticQuiz", "[playUrl] 音频准备完成，开始播放：$url")
                    it.start()
                    audioReady = true
                }
                setOnCompletionListener {
                    Log.d("PhoneticQuiz", "[playUrl] 音频播放完成")
                    resetPlayButton()
                }
                setOnErrorListener { _, what, extra ->
                    Log.e("PhoneticQuiz", "[playUrl] 音频播放错误：what=$what, extra=$extra, url=$url")
                    // On an error, as on an exception below, audioReady is still set so the user
                    // can answer without hearing the sound; returning true marks the error as
                    // handled, so no completion callback follows.
                    audioReady = true
                    resetPlayButton()
                    Toast.makeText(requireContext(), "播放失败，请检查网络或稍后重试", Toast.LENGTH_SHORT).show()
                    true
                }
                prepareAsync()
            }
        } catch (e: Exception) {
            releasePlayer()
            audioReady = true
            resetPlayButton()
            Toast.makeText(requireContext(), "播放失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun resetPlayButton() {
        // Player callbacks can arrive after the view is gone, so the method returns early when the
        // fragment is detached or has no view.
        if (!isAdded || view == null) return
        val playBtn = requireView().findViewById<TextView>(R.id.btn_quiz_play)
        (playBtn.tag as? String)?.let { playBtn.text = it }
        playBtn.alpha = 1.0f
    }

    private fun releasePlayer() {
        // Release errors are swallowed, so the field is always cleared afterwards.
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
    }

    // ===== 掌握进度持久化（SharedPreferences）=====
    // 格式: {"1": {"mastered": 1, "errorTimes": 0}, "2": {...}, ...}

    /** 从本地读取掌握进度 */
    private fun loadProgress(): JSONObject {
        // Missing or unparsable stored text yields an empty object, so callers never see a parse
        // error.
        val prefs = requireContext().getSharedPreferences("phonetic_progress", Context.MODE_PRIVATE)
        val json = prefs.getString("progress", "{}")
        return try { JSONObject(json) } catch (_: Exception) { JSONObject() }
    }
}
