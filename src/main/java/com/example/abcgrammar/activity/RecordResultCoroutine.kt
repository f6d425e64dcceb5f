/*
 * Stores one collocation quiz answer, then shows the outcome on the quiz fragment. recordAttempt
 * runs on the IO dispatcher with the cached item's fields and returns a CollocationStat, whose
 * level is displayed. Everything after that touches views, so it runs on the caller's context. The
 * result text and colour shown in the view are also handed to the fragment's setters. The confirm
 * button, the comment row and the locked input fields then complete the submitted state.
 */
package com.example.abcgrammar.activity

import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.db.CollocationCache
import com.example.abcgrammar.activity.db.CollocationStat
import com.example.abcgrammar.activity.db.WordDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * idx is passed on as variantIdx only. The comment link below uses fragment.idx instead. Callers
 * must be on the main thread, because views are changed directly after the IO call.
 */
internal suspend fun recordResultCoroutine(
    fragment: CollocationQuizFragment,
    isCorrect: Boolean,
    cache: CollocationCache,
    idx: Int
) {
    // The !! makes a null database instance throw before anything is recorded.
    val db = WordDatabase.getInstance(fragment.requireContext())!!
    val colDao = db.collocationDao
    val stat: CollocationStat = withContext(Dispatchers.IO) {
        colDao.recordAttempt(
            key        = cache.key,
            isCorrect  = isCorrect,
            contextCat = cache.contextCat,
            variantIdx = idx,
            caCount    = cache.caCount,
            total      = cache.total,
            missing    = cache.missing,
            cnHint     = cache.cnHint
        )
    }

    // The fragment may have been detached while the IO call ran. The attempt is already stored,
    // but no view is touched, since requireView would throw.
    if (!fragment.isAdded) return

    fragment.setHasSubmitted(true)

    if (isCorrect) {
        fragment.requireView().findViewById<TextView>(R.id.tv_col_quiz_result).setTextColor(Color.parseColor("#1AAD19"))
        fragment.requireView().findViewById<TextView>(R.id.tv_col_quiz_result).setBackgroundResource(R.drawable.bg_result_success)
        // The level is shown out of 10; for example, a stat level of 3 reads "3 / 10".
        fragment.requireView().findViewById<TextView>(R.id.tv_col_quiz_result).text = "回答正确！记忆等级 ${stat.level} / 10"
        // The fragment receives a copy of exactly the text and colour just put on the view.
        fragment.setSavedResultColor(Color.parseColor("#1AAD19"))
        fragment.setSavedResultText("回答正确！记忆等级 ${stat.level} / 10")
        fragment.requireView().findViewById<Button>(R.id.btn_col_quiz_confirm).text = "继续 →"
    } else {
        fragment.requireView().findViewById<TextView>(R.id.tv_col_quiz_result).setTextColor(Color.parseColor("#F5222D"))
        fragment.requireView().findViewById<TextView>(R.id.tv_col_quiz_result).setBackgroundResource(R.drawable.bg_result_error)
        // The answer shown prefers the fragment's snapshot of correct words joined by spaces, so
        // ["take","a","break"] gives "take a break". With an empty snapshot it falls back to the
        // collocation prototype.
        val correctAnswer = if (fragment.correctWordsSnapshot.isNotEmpty())
            fragment.correctWordsSnapshot.joinToString(" ") else cache.prototype
        fragment.requireView().findViewById<TextView>(R.id.tv_col_quiz_result).text = "回答错误，本句正确答案：$correctAnswer（搭配原型：${cache.prototype}）\n（已按错误记录，稍后会复习）"
        fragment.setSavedResultColor(Color.parseColor("#F5222D"))
        fragment.setSavedResultText("回答错误，本句正确答案：$correctAnswer（搭配原型：${cache.prototype}）\n（已按错误记录，稍后会复习）")
        fragment.requireView().findViewById<Button>(R.id.btn_col_quiz_confirm).text = "继续 →"
    }

    fragment.requireView().findViewById<TextView>(R.id.tv_col_quiz_result).visibility = View.VISIBLE
    fragment.requireView().findViewById<Button>(R.id.btn_col_quiz_confirm).isEnabled = true
    fragment.requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_comment).visibility = View.VISIBLE
    fragment.requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_comment).isEnabled = true
    fragment.requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_comment).isClickable = true
    fragment.requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_comment).isFocusable = true
    // The key comes from the question at fragment.idx, read when the row is tapped, not when this
    // function runs.
    fragment.requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_comment).setOnClickListener { fragment.requireActivity().startActivity(Intent(fragment.requireContext(), CommentActivity::class.java).apply { putExtra(CommentActivity.EXTRA_COLLOCATION_KEY, fragment.questions[fragment.idx]["key"]) }) }
    Log.i(fragment.logTag, "[答题结果] 答题完成，正确=$isCorrect，锁定所有输入框不可编辑")
    // Every child of the inputs row is cast to EditText. Turning off focus and clicks stops the
    // answer from being edited after submission.
    for (i in 0 until fragment.requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_inputs).childCount) {
        (fragment.requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_inputs).getChildAt(i) as EditText).apply { isFocusable = false; isClickable = false }
    }
}
