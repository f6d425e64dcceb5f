/*
 * Picks the next collocation after the queue changes and navigates to match it. The query runs on
 * IO and prefers a review item due at the current time over a new one. Navigation runs only if the
 * fragment is still attached with a view. An empty queue pops back to abcFragment. Otherwise the
 * current item's isReview and the next item's isReview choose between popping to the card page,
 * reloading here, or replacing this page with the learn page.
 */
package com.example.abcgrammar.activity

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.db.WordDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 队列变化后调度下一条搭配：在 IO 线程取下一条，再按当前/下一条是新搭配还是复习搭配决定去向。
 */
internal suspend fun CollocationQuizFragment.scheduleNextCoroutine() {
    val nextCollo = withContext(Dispatchers.IO) {
        val collocationCacheDao = WordDatabase.getInstance(this@scheduleNextCoroutine.requireContext())!!.collocationCacheDao()
        val now = System.currentTimeMillis()
        val review = collocationCacheDao.getNextReviewNotLearned(now)
        if (review != null) return@withContext review
        collocationCacheDao.getNextNewNotLearned()
    }
    // The fragment may have detached while the query ran, and the Toast and navigation calls below
    // need it attached.
    if (!isAdded || view == null) return
    // 当前这条（调度前）是否为新搭配（isReview == 0）
    val currentIsReview = currentCollocation?.isReview == 0

    if (nextCollo == null) {
        Log.d(logTag, "[搭配调度] 队列空，今日完成")
        Toast.makeText(activity, "今日固定搭配目标已完成！", Toast.LENGTH_LONG).show()
        findNavController().popBackStack(R.id.abcFragment, false)
        return
    }

    if (currentIsReview) {
        // 当前是新搭配：pop 回词卡页看讲解
        Log.d(logTag, "[搭配调度] 当前搭配是新搭配（isReview=0），pop 回词卡页看讲解（复用）")
        findNavController().popBackStack()
    } else if (nextCollo.isReview == 1) {
        // 下一条仍是复习：留在本页继续默写
        Log.d(logTag, "[搭配调度] 下一条仍是复习搭配，本页继续默写")
        loadFirst()
    } else {
        // 当前是复习、下一条是新搭配：弹掉本页跳到词卡页
        Log.d(logTag, "[搭配调度] 当前是复习搭配、下一条是新搭配，弹掉本页跳词卡页")
        val args = Bundle().apply {
            putInt("book_picker_value", bookPickerValue)
            putInt("target_picker_value", targetPickerValue)
        }
        // Reached when, for example, the current item has isReview=1 (or is null) and the next has
        // isReview=0. The inclusive popUpTo removes the quiz page, so Back from the learn page
        // skips it.
        findNavController().navigate(
            R.id.collocationLearnFragment, args,
            NavOptions.Builder()
                .setPopUpTo(R.id.collocationQuizFragment, true)
                .build()
        )
    }
}
