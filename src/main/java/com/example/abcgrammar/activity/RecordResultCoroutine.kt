package com.example.abcgrammar.activity

import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.db.CollocationCache
import com.example.abcgrammar.activity.db.CollocationStat
import com.example.abcgrammar.activity.db.WordDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recordResultCoroutine(
    activity: CollocationQuizFragment,
    isCorrect: Boolean,
    cache: CollocationCache,
    idx: Int
) {
    val db = WordDatabase.getInstance(activity.requireContext())!!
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

    if (!activity.isAdded) return

    activity.setHasSubmitted(true)

    if (isCorrect) {
        activity.requireView().findViewById<TextView>(R.id.tv_col_quiz_result).setTextColor(Color.parseColor("#1AAD19"))
        activity.requireView().findViewById<TextView>(R.id.tv_col_quiz_result).setBackgroundResource(R.drawable.bg_result_success)
        activity.requireView().findViewById<TextView>(R.id.tv_col_quiz_result).setText("回答正确！记忆等级 ${stat.level} / 10")
        activity.setSavedResultColor(Color.parseColor("#1AAD19"))
        activity.setSavedResultText("回答正确！记忆等级 ${stat.level} / 10")
        activity.requireView().findViewById<Button>(R.id.btn_col_quiz_confirm).setText("继续 →")
    } else {
        activity.requireView().findViewById<TextView>(R.id.tv_col_quiz_result).setTextColor(Color.parseColor("#F5222D"))
        activity.requireView().findViewById<TextView>(R.id.tv_col_quiz_result).setBackgroundResource(R.drawable.bg_result_error)
        val correctAnswer = if (activity.correctWordsSnapshot.isNotEmpty())
            activity.correctWordsSnapshot.joinToString(" ") else cache.prototype
        activity.requireView().findViewById<TextView>(R.id.tv_col_quiz_result).setText("回答错误，本句正确答案：$correctAnswer（搭配原型：${cache.prototype}）\n（已按错误记录，稍后会复习）")
        activity.setSavedResultColor(Color.parseColor("#F5222D"))
        activity.setSavedResultText("回答错误，本句正确答案：$correctAnswer（搭配原型：${cache.prototype}）\n（已按错误记录，稍后会复习）")
        activity.requireView().findViewById<Button>(R.id.btn_col_quiz_confirm).setText("继续 →")
    }

    activity.requireView().findViewById<TextView>(R.id.tv_col_quiz_result).visibility = View.VISIBLE
    activity.requireView().findViewById<Button>(R.id.btn_col_quiz_confirm).isEnabled = true
    activity.requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_comment).visibility = View.VISIBLE
    activity.requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_comment).isEnabled = true
    activity.requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_comment).isClickable = true
    activity.requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_comment).isFocusable = true
    activity.requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_comment).setOnClickListener { (activity.requireActivity() as? AppCompatActivity)?.startActivity(Intent(activity.requireContext(), CommentActivity::class.java).apply { putExtra(CommentActivity.EXTRA_COLLOCATION_KEY, activity.questions[activity.idx]["key"]) }) }
    Log.i(activity.logTag, "[答题结果] 答题完成，正确=$isCorrect，锁定所有输入框不可编辑")
    for (i in 0 until activity.requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_inputs).childCount) {
        (activity.requireView().findViewById<LinearLayout>(R.id.ll_col_quiz_inputs).getChildAt(i) as EditText).apply { isFocusable = false; isClickable = false }
    }
}
