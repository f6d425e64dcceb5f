/*
 * Checks where MainActivity sends the user at launch and how it moves between pages afterwards.
 * With no saved login it starts LoginActivity and finishes. With one it shows the word tab, or
 * rebuilds a destination saved in the "viewmodel" preferences. After a clean exit it takes the
 * launch path again. Which tab is highlighted is read from the end state of each tab's
 * MotionLayout, and the current page from the NavController of R.id.fragment2. Tests that leave a
 * page while its loads may still run take a loadsEnded check while the page has its view, then
 * wait on it at the end, so no coroutine outlives the test.
 */
package com.example.abcgrammar

import android.content.Context
import android.os.Bundle
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.navigation.findNavController
import com.example.abcgrammar.TestSupport.app
import com.example.abcgrammar.activity.LoginActivity
import com.example.abcgrammar.activity.MainActivity
import com.example.abcgrammar.application.VipEventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = TestSupport.reset()

    /** 1f when the tab stands at its selected end state, 0f at its unselected one. */
    private fun MainActivity.progress(id: Int): Float = when (findViewById<MotionLayout>(id).currentState) {
        R.id.tab_selected -> 1f
        R.id.tab_unselected -> 0f
        else -> -1f
    }
    /**
     * Returns null while the NavController has no current destination.
     */
    private fun MainActivity.destination() = findNavController(R.id.fragment2).currentDestination?.id

    @Test
    fun launchGateSendsToLoginWithoutSavedLogin() {
        val main = TestSupport.launchMain().get()
        // Without a saved login the activity both starts the login page and finishes itself.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun launchGateOpensWordTabWithSavedLogin() {
        TestSupport.signIn()
        val main = TestSupport.launchMain().get()
        assertEquals(R.id.abcFragment, main.destination())
        // Exactly one tab is selected: word is at 1f, grammar and account at 0f.
        assertEquals(1f, main.progress(R.id.abcMotionLayout))
        assertEquals(0f, main.progress(R.id.grammarMotionLayout))
        assertEquals(0f, main.progress(R.id.accountMotionLayout))
    }

    @Test
    fun resumeReopensSavedGrammarDetail() {
        TestSupport.signIn()
        // The keys must match the activity's own keys exactly, spelling included: this is the
        // state a run left behind without a clean exit.
        app.getSharedPreferences("viewmodel", Context.MODE_PRIVATE).edit()
            .putInt("currentFrgment", R.id.grammarDetailFragment).putInt("currentButton", 2)
            .putInt("abcMotionLayoutFragment", R.id.abcFragment)
            .putInt("grammarMotionLayoutFragment", R.id.grammarDetailFragment)
            .putInt("accountMotionLayoutFragment", R.id.accountFragment)
            .putInt("grammarDetailId", 2).putString("grammarDetailTitle", "现在进行时").commit()
        val main = TestSupport.launchMain().get()
        val nav = main.findNavController(R.id.fragment2)
        assertEquals(R.id.grammarDetailFragment, nav.currentDestination?.id)
        // The saved grammarDetailId comes back as the "grammarId" argument of the rebuilt detail
        // page.
        assertEquals(2, nav.currentBackStackEntry?.arguments?.getInt("grammarId"))
        // The grammar list sits beneath the detail page, so back from the detail returns to the
        // list.
        assertEquals(R.id.grammarFragment, nav.previousBackStackEntry?.destination?.id)
        assertEquals(1f, main.progress(R.id.grammarMotionLayout))
    }

    @Test
    fun tabClickHighlightsAndBackTwiceExitsClean() {
        TestSupport.signIn()
        val controller = TestSupport.launchMain()
        val main = controller.get()
        main.findViewById<MotionLayout>(R.id.grammarMotionLayout).performClick()
        TestSupport.idle()
        // Taken while the grammar page still has its view, and checked only after the activity is
        // destroyed.
        val ended = TestSupport.loadsEnded(TestSupport.currentFragment(main))
        assertEquals(R.id.grammarFragment, main.destination())
        assertEquals(1f, main.progress(R.id.grammarMotionLayout))
        assertEquals(0f, main.progress(R.id.abcMotionLayout))

        main.onBackPressed()
        // The first back press only shows the toast and keeps the activity open.
        assertEquals("再按一次后退键退出应用", ShadowToast.getTextOfLatestToast())
        assertTrue(!main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
        // The second back press finishes the activity and writes clean_exit, which the next launch
        // reads.
        assertTrue(app.getSharedPreferences("exit", Context.MODE_PRIVATE).getBoolean("clean_exit", false))
        // The activity is destroyed before relaunching, and the test waits until the grammar
        // page's loads have ended or been cancelled.
        controller.pause().stop().destroy()
        TestSupport.waitUntil(ended)

        // after a clean exit the next launch goes through the launch gate, not the resume
        val again = TestSupport.launchMain().get()
        // The word tab opens even though the grammar tab was showing at exit.
        assertEquals(R.id.abcFragment, again.destination())
    }

    @Test
    fun recreationKeepsTheBackStackAndStayTimeCountsEachVisitOnce() {
        TestSupport.signIn()
        val controller = TestSupport.launchMain()
        controller.get().findViewById<MotionLayout>(R.id.grammarMotionLayout).performClick()
        TestSupport.idle()
        val left = TestSupport.loadsEnded(TestSupport.currentFragment(controller.get()))
        // Recreation creates a new activity and fragments, which is why a second loadsEnded check
        // is taken afterwards.
        controller.recreate()
        TestSupport.idle()
        val shown = TestSupport.loadsEnded(TestSupport.currentFragment(controller.get()))
        val nav = controller.get().findNavController(R.id.fragment2)
        assertEquals(R.id.grammarFragment, nav.currentDestination?.id)
        // The word tab still sits beneath the grammar tab, so the back stack survived recreation.
        assertEquals(R.id.abcFragment, nav.previousBackStackEntry?.destination?.id)

        // Each stretch in the foreground is added once; the second in the background is not.
        val total = { app.getSharedPreferences("timer", Context.MODE_PRIVATE).getLong("totalStayTime", 0L) }
        val before = total()
        // The first pause adds the short stretch since resume; the second in the background lasts
        // 1000 ms. If that second had been counted, total() - before would be at least 1000, so
        // the check below proves it was not.
        controller.pause().stop().saveInstanceState(Bundle())
        Thread.sleep(1000)
        controller.start().resume().pause().stop().saveInstanceState(Bundle())
        assertTrue(total() - before < 1000)
        // Both the page from before recreation and the one after must have no running loads.
        TestSupport.waitUntil { left() && shown() }
    }

    @Test
    fun subPageBackAndUpGoUp() {
        TestSupport.signIn()
        val main = TestSupport.launchMain().get()
        TestSupport.navigate(main, R.id.wordSearchFragment)
        assertEquals(R.id.wordSearchFragment, main.destination())
        // onSupportNavigateUp returns true only when it actually moved up one level.
        assertTrue(main.onSupportNavigateUp())
        TestSupport.idle()
        assertEquals(R.id.abcFragment, main.destination())
        TestSupport.navigate(main, R.id.phoneticLearnFragment)
        // Back from a sub-page pops it, rather than showing the exit toast that back on a tab
        // shows.
        main.onBackPressed()
        TestSupport.idle()
        assertEquals(R.id.abcFragment, main.destination())
    }

    @Test
    fun vipEventOpensVipPageAndBackLeavesIt() {
        TestSupport.signIn()
        val main = TestSupport.launchMain().get()
        // Requested through the event bus rather than the NavController; the activity must react
        // by opening vipFragment.
        VipEventBus.requestVipPage()
        TestSupport.idle()
        assertEquals(R.id.vipFragment, main.destination())
        main.onBackPressed()
        TestSupport.idle()
        assertEquals(R.id.abcFragment, main.destination())
        // Back from the VIP page returns to the word tab and leaves the activity open.
        assertTrue(!main.isFinishing)
    }
}
