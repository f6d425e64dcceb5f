/*
 * The collocation quiz: loadFirst takes the next collocation (a review due now first, else a new
 * one), turns its example sentences into questions and shows one of them with an input field per
 * missing word. The first tap on the confirm button grades the typed words (trimmed, ignoring
 * case) and hands the result to recordResultCoroutine, which saves it and shows the outcome; the
 * second tap ("继续 →") runs scheduleNextCoroutine, which decides where to go next. The graded
 * state is kept in the saved instance state, so a recreated page shows the same result again.
 */
package com.example.abcgrammar.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.db.CollocationCache
import com.example.abcgrammar.activity.db.WordDatabase
import com.example.abcgrammar.activity.network.SentenceVO
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The fields are public vars so that recordResultCoroutine and scheduleNextCoroutine, which are
 * outside the class, can read and set them. The three private result fields are written through
 * the setters below.
 */
class CollocationQuizFragment : Fragment() {

    val logTag = "CollocationQuizFragment"

    /** 词书编号与学习目标（参数 book_picker_value / target_picker_value，缺省 1），调度回学习页时原样带回。 */
    var bookPickerValue = 1
    var targetPickerValue = 1

    /** 本页正在默写的搭配，保存的是答题前的状态（scheduleNextCoroutine 按它的 isReview 决定去向）。 */
    var currentCollocation: CollocationCache? = null

    /**
     * 当前搭配的每个例句一项："key" 为搭配 key，"text" 为带 "___" 的句子，
     * "missing" 为依次填入各空的词，以 "|" 分隔。
     */
    var questions: List<Map<String, String>> = emptyList()

    /** 本次默写的例句下标：第一次答这条搭配用第 0 句，之后每次换下一句（上次答的句子记在 CollocationStat.variantIdx）。 */
    var idx: Int = 0

    /** 当前句子各空的正确答案，顺序与输入框一致。 */
    var correctWordsSnapshot: List<String> = emptyList()

    /** true 时已判分，确认按钮的下一次点击进入调度。 */
    private var hasSubmitted = false
    /**
     * Hold the result text and colour last shown, so onSaveInstanceState can store them. "" and 0
     * mean nothing has been graded yet, and loadFirst resets them to these values.
     */
    private var savedResultText = ""
    private var savedResultColor = 0

    /**
     * The setters only change the fields, not the views, so the caller must update the result view
     * and the button itself.
     */
    fun setHasSubmitted(value: Boolean) {
        hasSubmitted = value
    }

    fun setSavedResultText(text: String) {
        savedResultText = text
    }

    fun setSavedResultColor(color: Int) {
        savedResultColor = color
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_collocation_quiz, container, false)
    }

    /**
     * The three result fields are always saved. The collocation, sentence index and typed words
     * are saved only when a collocation is shown. The typed words need the view as well.
     * onViewCreated restores the page only when "colKey" is present.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("hasSubmitted", hasSubmitted)
        outState.putString("savedResultText", savedResultText)
        outState.putInt("savedResultColor", savedResultColor)
        // 判分后数据库里的搭配已改变，重建时按保存的 key、答题前的 isReview 和句子下标还原本页
        val cache = currentCollocation ?: return
        outState.putString("colKey", cache.key)
        outState.putInt("colIsReview", cache.isReview)
        outState.putInt("idx", idx)
        val inputs = view?.findViewById<LinearLayout>(R.id.ll_col_quiz_inputs) ?: return
        // The typed words are saved untrimmed. The cast holds because showQuestion puts only
        // EditTexts into this layout.
        outState.putStringArrayList("typed", ArrayList((0 until inputs.childCount).map { (inputs.getChildAt(it) as EditText).text.toString() }))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        bookPickerValue = arguments?.getInt("book_picker_value", 1) ?: 1
        targetPickerValue = arguments?.getInt("target_picker_value", 1) ?: 1

        // The listener does nothing until a collocation is loaded, and also after the done state,
        // where currentCollocation is null.
        requireView().findViewById<Button>(R.id.btn_col_quiz_confirm).setOnClickListener { btn ->
            val cache = currentCollocation ?: return@setOnClickListener
            // Disabling the button first stops a quick double tap from grading or scheduling
            // twice; loadFirst enables it again.
            btn.isEnabled = false
            if (!hasSubmitted) {
                val inputs = requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_inputs)
                val typed = (0 until inputs.childCount).map { (inputs.getChildAt(it) as EditText).text.toString().trim() }
                // Example: with answers ["took", "care"], typed " Took " and "CARE" trim to "Took"
                // and "CARE", which match ignoring case, so the answer is correct. A sentence with
                // no blanks gives two empty lists, which count as correct.
                val isCorrect = typed.size == correctWordsSnapshot.size &&
                        typed.indices.all { typed[it].equals(correctWordsSnapshot[it].trim(), ignoreCase = true) }
                viewLifecycleOwner.lifecycleScope.launch {
                    // The collocation passed here still holds its state from before answering,
                    // together with the index of the sentence that was answered.
                    recordResultCoroutine(this@CollocationQuizFragment, isCorrect, cache, idx)
                }
            } else {
                viewLifecycleOwner.lifecycleScope.launch { scheduleNextCoroutine() }
            }
        }

        // A null key means nothing was shown when the state was saved, so the page loads afresh.
        val savedKey = savedInstanceState?.getString("colKey")
        viewLifecycleOwner.lifecycleScope.launch {
            if (savedInstanceState != null && savedKey != null) {
                restore(savedInstanceState, savedKey)
            } else {
                loadFirst()
            }
        }
    }

    /**
     * 取下一条要默写的搭配（先到期复习，再未学新搭配）并显示其中一句；没有时提示今日目标已完成。
     * 同时清掉上一题的判分状态。
     */
    suspend fun loadFirst() {
        val db = WordDatabase.getInstance(requireContext())!!
        // The collocation and its stat are read in one IO switch; the stat is null for a
        // collocation that has never been answered.
        val (cache, stat) = withContext(Dispatchers.IO) {
            val dao = db.collocationCacheDao()
            val next = dao.getNextReviewNotLearned(System.currentTimeMillis()) ?: dao.getNextNewNotLearned()
            Pair(next, next?.let { db.collocationDao.getStat(it.key) })
        }
        // The query may outlast the page, so no view is touched once the fragment is detached or
        // its view is gone.
        if (!isAdded || view == null) return

        hasSubmitted = false
        savedResultText = ""
        savedResultColor = 0
        requireView().findViewById<TextView>(R.id.tv_col_quiz_result).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_comment).visibility = View.GONE
        requireView().findViewById<Button>(R.id.btn_col_quiz_confirm).text = "确认"
        requireView().findViewById<Button>(R.id.btn_col_quiz_confirm).isEnabled = true

        // Set before the null check, so the done state also clears the current collocation and the
        // confirm listener returns early.
        currentCollocation = cache
        if (cache == null) {
            requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_inputs).removeAllViews()
            requireView().findViewById<Button>(R.id.btn_col_quiz_confirm).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_col_quiz_sentence).text = "今日固定搭配目标已完成！"
            return
        }
        questions = buildQuestions(cache)
        // Example: with 3 sentences and a stored variantIdx of 1, this gives (1 + 1) % 3 = 2; a
        // variantIdx of 2 wraps round to 0.
        idx = if (stat == null || questions.isEmpty()) 0 else (stat.variantIdx + 1) % questions.size
        showQuestion(cache)
    }

    /** 重建后还原已判分的页面：同一条搭配、同一句、原先填写的词，以及保存的判分结果。 */
    private suspend fun restore(state: Bundle, key: String) {
        val cache = withContext(Dispatchers.IO) {
            WordDatabase.getInstance(requireContext())!!.collocationCacheDao().getByKey(key)
        }
        // If the saved collocation is no longer in the cache, the page loads the next one instead.
        if (cache == null) {
            loadFirst()
            return
        }
        // Only isReview is taken from the saved state; all other fields come from the current
        // cache row.
        currentCollocation = cache.copy(isReview = state.getInt("colIsReview"))
        questions = buildQuestions(cache)
        // The saved index selects the same sentence again, since questions are rebuilt from the
        // same cached sentences column.
        idx = state.getInt("idx")
        showQuestion(cache)
        val inputs = requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_inputs)
        state.getStringArrayList("typed")?.forEachIndexed { i, text -> (inputs.getChildAt(i) as? EditText)?.setText(text) }
        hasSubmitted = state.getBoolean("hasSubmitted")
        // When nothing was graded, the page stops here with the restored words still editable.
        if (!hasSubmitted) return

        savedResultText = state.getString("savedResultText") ?: ""
        savedResultColor = state.getInt("savedResultColor")
        val tvResult = requireView().findViewById<TextView>(R.id.tv_col_quiz_result)
        tvResult.text = savedResultText
        tvResult.setTextColor(savedResultColor)
        // Only the success green gets the success background; any other saved colour, 0 included,
        // gets the error background.
        tvResult.setBackgroundResource(if (savedResultColor == Color.parseColor("#1AAD19")) R.drawable.bg_result_success else R.drawable.bg_result_error)
        tvResult.visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.btn_col_quiz_confirm).text = "继续 →"
        // The inputs are locked so the graded answer cannot be changed before "继续 →".
        for (i in 0 until inputs.childCount) {
            (inputs.getChildAt(i) as EditText).apply { isFocusable = false; isClickable = false }
        }
        requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_comment).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_comment).setOnClickListener {
            // Each question carries the collocation's own key, so the comment page always opens
            // for the current collocation.
            startActivity(Intent(requireContext(), CommentActivity::class.java).apply { putExtra(CommentActivity.EXTRA_COLLOCATION_KEY, questions[idx]["key"]) })
        }
    }

    private fun buildQuestions(cache: CollocationCache): List<Map<String, String>> {
        val sentences: List<SentenceVO> = Gson().fromJson(cache.sentences, object : TypeToken<List<SentenceVO>>() {}.type)
        return sentences.map {
            mapOf(
                "key" to cache.key,
                "text" to (it.text ?: ""),
                "missing" to (it.missing ?: emptyList()).joinToString("|")
            )
        }
    }

    /** 显示 questions[idx]：句中各空编号，每个空一个输入框，并记下正确答案。 */
    private fun showQuestion(cache: CollocationCache) {
        val q = questions[idx]
        // Example: "took|care" gives ["took", "care"]. An empty value splits to [""], which the
        // filter turns into no answers and so no input fields.
        correctWordsSnapshot = q["missing"].orEmpty().split("|").filter { it.isNotEmpty() }
        requireView().findViewById<TextView>(R.id.tv_col_quiz_hint).text = cache.cnHint
        requireView().findViewById<TextView>(R.id.tv_col_quiz_context).text = "语境：${cache.contextCat}"

        // 多个空时写成 ___(1)、___(2)…，与输入框的提示对应
        val parts = q["text"].orEmpty().split("___")
        val sb = StringBuilder(parts[0])
        for (i in 1 until parts.size) {
            // Example: "She ___ ___ of her sister." splits into 3 parts and is shown as "She
            // ___(1) ___(2) of her sister."; a sentence with a single blank keeps the plain "___".
            sb.append(if (parts.size > 2) "___($i)" else "___").append(parts[i])
        }
        requireView().findViewById<TextView>(R.id.tv_col_quiz_sentence).text = sb.toString()

        val inputs = requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_inputs)
        // The old fields are removed, so the number of children always equals the number of
        // answers that grading compares with.
        inputs.removeAllViews()
        for (i in correctWordsSnapshot.indices) {
            val et = EditText(requireContext())
            et.hint = "第 ${i + 1} 空"
            et.isSingleLine = true
            et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            inputs.addView(et, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Shown again here because loadFirst hides the button in the done state.
        requireView().findViewById<Button>(R.id.btn_col_quiz_confirm).visibility = View.VISIBLE
    }
}
