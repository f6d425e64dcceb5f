/*
 * The account page's rank button: opens the study-time rank list (rankFragment).
 */
package com.example.abcgrammar.activity

import android.view.View
import androidx.navigation.fragment.findNavController
import com.example.abcgrammar.R

internal class MyRankClickListener(private val fragment: AccountFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.findNavController().navigate(R.id.rankFragment)
    }
}
