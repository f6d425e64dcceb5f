package com.example.abcgrammar

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.navigation.findNavController
import com.example.abcgrammar.TestSupport.waitUntil
import com.example.abcgrammar.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WordsScratchTest {
    @Test
    fun scratch() {
        TestSupport.reset(); TestSupport.signIn()
        val c = TestSupport.launchMain(); var main = c.get()
        fun page(): View = TestSupport.currentFragment(main).requireView()
        fun dest() = main.findNavController(R.id.fragment2).currentDestination?.id
        page().findViewById<View>(R.id.ll_abc_collocation).performClick()
        waitUntil { dest() == R.id.collocationLearnFragment && page().findViewById<TextView>(R.id.tv_col_learn_prototype).text.isNotEmpty() }
        page().findViewById<View>(R.id.btn_col_learn_quiz).performClick()
        waitUntil { dest() == R.id.collocationQuizFragment && page().findViewById<LinearLayout>(R.id.ll_col_quiz_inputs).childCount > 0 }
        page().findViewById<View>(R.id.btn_col_quiz_confirm).performClick()
        waitUntil { page().findViewById<View>(R.id.tv_col_quiz_result).visibility == View.VISIBLE }
        println("SCRATCH graded: " + page().findViewById<TextView>(R.id.tv_col_quiz_result).text)
        main.findViewById<MotionLayout>(R.id.grammarMotionLayout).performClick(); TestSupport.idle()
        println("SCRATCH after grammar: " + main.resources.getResourceEntryName(dest()!!))
        Thread.sleep(400)
        main.findViewById<MotionLayout>(R.id.abcMotionLayout).performClick(); TestSupport.idle()
        Thread.sleep(300); TestSupport.idle()
        println("SCRATCH after abc: " + main.resources.getResourceEntryName(dest()!!))
        println("SCRATCH abc result: " + page().findViewById<TextView>(R.id.tv_col_quiz_result).let { it.visibility.toString() + " " + it.text } + " btn=" + page().findViewById<TextView>(R.id.btn_col_quiz_confirm).text)
        // recreate
        c.recreate(); main = c.get(); TestSupport.idle(); Thread.sleep(500); TestSupport.idle()
        println("SCRATCH after recreate: " + main.resources.getResourceEntryName(dest()!!) + " stack=" + main.findNavController(R.id.fragment2).let { n -> generateSequence(n.currentBackStackEntry) { null }.count() })
        val f = TestSupport.currentFragment(main)
        println("SCRATCH frag result: " + f.view?.findViewById<TextView>(R.id.tv_col_quiz_result)?.let { it.visibility.toString() + " " + it.text })
        println("SCRATCH fragments: " + (main.supportFragmentManager.findFragmentById(R.id.fragment2)!!.childFragmentManager.fragments.map { it.javaClass.simpleName + ":" + (it.view?.findViewById<TextView>(R.id.tv_col_quiz_result)?.text) }))
    }
}
