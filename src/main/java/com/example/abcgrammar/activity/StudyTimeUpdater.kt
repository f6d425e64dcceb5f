/*
 * Adapts study-time results to the account screen as an (Int, Int) -> Unit callback, formatting
 * the studied and total seconds into the two time fields.
 */
package com.example.abcgrammar.activity

import android.widget.TextView
import com.example.abcgrammar.R

internal class StudyTimeUpdater(
    private val fragment: AccountFragment
) : (Int, Int) -> Unit {
    override fun invoke(studied: Int, total: Int) {
        // Skips the update when the fragment is detached or has no view.
        if (!fragment.isAdded || fragment.view == null) return
        fragment.requireView().findViewById<TextView>(R.id.tv_useTime)?.text = formatStudyTime(studied)
        fragment.requireView().findViewById<TextView>(R.id.tv_totalUseTime)?.text = formatStudyTime(total)
    }
}

/** 格式化学习时间显示 */
internal fun formatStudyTime(seconds: Int): String {
    if (seconds <= 0) return "0秒"
    // Example: 3600 gives "1小时", 125 gives "2分5秒" and 45 gives "45秒".
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    val secs = seconds % 60
    return when {
        hours > 0 -> if (minutes > 0) "${hours}小时${minutes}分" else "${hours}小时"
        minutes > 0 -> if (secs > 0) "${minutes}分${secs}秒" else "${minutes}分"
        else -> "${secs}秒"
    }
}
