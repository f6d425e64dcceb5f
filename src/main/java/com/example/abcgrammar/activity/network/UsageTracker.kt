/*
 * Measures how long the user stays in each module (comments, phonetics). enterModule marks the start,
 * exitModule adds the time since then to the module's total, kept in the "usage" preferences under the
 * module's name in milliseconds; the account page uploads those totals with the study records.
 */
package com.example.abcgrammar.activity.network

import android.content.Context
import com.example.abcgrammar.application.MyApplication

object UsageTracker {
    enum class Module { COMMENT, PHONETIC }

    /** Start time of each module currently entered; a module is removed again when it is exited. */
    private val startTimes = mutableMapOf<Module, Long>()

    fun enterModule(module: Module) {
        startTimes[module] = System.currentTimeMillis()
    }

    /**
     * Adds the time since the matching enterModule to the module's stored total; an exit without an
     * enter adds nothing.
     */
    fun exitModule(module: Module) {
        val start = startTimes.remove(module) ?: return
        val spent = (System.currentTimeMillis() - start).coerceAtLeast(0L)
        val sp = MyApplication.instance.getSharedPreferences("usage", Context.MODE_PRIVATE)
        sp.edit().putLong(module.name, sp.getLong(module.name, 0L) + spent).apply()
    }
}
