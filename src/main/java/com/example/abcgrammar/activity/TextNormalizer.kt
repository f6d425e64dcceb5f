/*
 * Small helpers for drawing text in lists; resolveColor turns a colour resource into the colour
 * value used for tinting icons and text.
 */
package com.example.abcgrammar.activity

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

object TextNormalizer {
    fun resolveColor(context: Context, @ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)
}
