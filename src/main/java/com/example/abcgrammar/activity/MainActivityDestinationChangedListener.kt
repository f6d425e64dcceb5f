/*
 * Keeps MainActivity's chrome in step with the page shown: full-screen pages hide the bottom tab
 * bar, the action bar shows the up arrow everywhere but on the three tab homes, and the title is
 * the destination's label.
 */
package com.example.abcgrammar.activity

import android.os.Bundle
import android.view.View
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import com.example.abcgrammar.R

class MainActivityDestinationChangedListener(
    private val activity: MainActivity
) : NavController.OnDestinationChangedListener {

    private val fullscreenPages = setOf(
        R.id.phoneticLearnFragment,
        R.id.phoneticQuizFragment,
        R.id.grammarDetailFragment,
        R.id.commentFragment,
        R.id.wordCardViewFragment,
        R.id.vipFragment,
        R.id.rankFragment,
        R.id.wordSearchFragment,
        R.id.testExcludeWordFragment,
        R.id.testExcludeCollocationFragment
    )

    private val tabHomes = setOf(R.id.abcFragment, R.id.grammarFragment, R.id.accountFragment)

    override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        activity.findViewById<View>(R.id.ll_bottom_tabs).visibility =
            if (destination.id in fullscreenPages) View.GONE else View.VISIBLE
        activity.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(destination.id !in tabHomes)
            title = destination.label
        }
    }
}
