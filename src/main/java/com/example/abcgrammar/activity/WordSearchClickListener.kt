/*
 * The account page's word search button: opens the word search page (wordSearchFragment).
 */
package com.example.abcgrammar.activity

import android.view.View
import androidx.navigation.fragment.findNavController
import com.example.abcgrammar.R

internal class WordSearchClickListener(private val fragment: AccountFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.findNavController().navigate(R.id.wordSearchFragment)
    }
}
