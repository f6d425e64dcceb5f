/*
 * Runs when MainActivity resumes. The "timer" preferences hold todayStayTime for the day named by
 * "day"; on a new day it starts again from 0.
 */
package com.example.abcgrammar.manager

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ActivityResumeHandler {
    fun handleResume(context: Context) {
        val sp = context.getSharedPreferences("timer", Context.MODE_PRIVATE)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        if (sp.getString("day", "") != today) {
            sp.edit().putString("day", today).putLong("todayStayTime", 0L).apply()
        }
    }
}
