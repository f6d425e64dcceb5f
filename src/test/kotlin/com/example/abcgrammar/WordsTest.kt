/*
 * The word tab's collocation learning and quiz, the word card, word search and the grammar tab,
 * driven through MainActivity's NavController and real clicks against the stand-in server.
 */
package com.example.abcgrammar

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.navigation.findNavController
import com.example.abcgrammar.TestSupport.app
import com.example.abcgrammar.TestSupport.waitUntil
import com.example.abcgrammar.activity.CommentActivity
import com.example.abcgrammar.activity.CommentFragment
import com.example.abcgrammar.activity.MainActivity
import com.example.abcgrammar.activity.db.CacheWord
import com.example.abcgrammar.activity.db.WordDatabase
import com.example.abcgrammar.activity.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Runs MainActivity's word and grammar screens under Robolectric and checks both what the views
 * show and what ends up in WordDatabase. Each test starts from TestSupport.reset and signIn before
 * the activity is launched. Tests move only by clicks, navigation calls and waitUntil polls on the
 * current destination or view text. The private helpers look views up again on every call, through
 * the fragment that is current at that moment, so they follow each navigation. Database checks go
 * through db, which runs the DAO call on Dispatchers.IO and waits for its result.
 */
@RunWith(RobolectricTestRunner::class)
class WordsTest {
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.signIn()
        main = TestSupport.launchMain().get()
    }

    /**
     * runBlocking on Dispatchers.IO keeps the database call off the test thread but still hands
     * its result back synchronously. The !! fails the test at once if getInstance gives null.
     */
    private fun <T> db(block: (WordDatabase) -> T): T = runBlocking(Dispatchers.IO) { block(WordDatabase.getInstance(app)!!) }
    private fun page(): View = TestSupport.currentFragment(main).requireView()
    private fun text(id: Int) = page().findViewById<TextView>(id).text.toString()
    private fun click(id: Int) { page().findViewById<View>(id).performClick(); TestSupport.idle() }
    /**
     * The NavHost with id fragment2 is the one every destination check and back navigation in
     * these tests goes through.
     */
    private fun dest() = main.findNavController(R.id.fragment2).currentDestination?.id

    private fun openLearn() {
        click(R.id.ll_abc_collocation)
        // The learn page fills either the prototype text or the done text. Waiting on either
        // covers both cases: items are still left, or the day's target is already met.
        waitUntil { dest() == R.id.collocationLearnFragment && (text(R.id.tv_col_learn_prototype).isNotEmpty() || text(R.id.tv_col_learn_done).isNotEmpty()) }
    }

    /** From the learn page: open the quiz, type the words, confirm, and wait for the grade. */
    private fun answer(vararg words: String) {
        click(R.id.btn_col_learn_quiz)
        // Typing has to wait until the input fields exist. Words are set by index, so passing more
        // words than there are fields makes getChildAt return null and the cast fail.
        waitUntil { dest() == R.id.collocationQuizFragment && page().findViewById<LinearLayout>(R.id.ll_col_quiz_inputs).childCount > 0 }
        val inputs = page().findViewById<LinearLayout>(R.id.ll_col_quiz_inputs)
        words.forEachIndexed { i, w -> (inputs.getChildAt(i) as EditText).setText(w) }
        click(R.id.btn_col_quiz_confirm)
        // The result view turning VISIBLE is the only signal here that grading has finished.
        waitUntil { page().findViewById<View>(R.id.tv_col_quiz_result).visibility == View.VISIBLE }
    }

    @Test
    fun learnPageFillsCacheShowsFirstThenSaysDone() {
        openLearn()
        // The first of book 1's three collocations is shown, and the count of 3 shows the whole
        // book was cached, not just the item on screen.
        assertEquals("make progress", text(R.id.tv_col_learn_prototype))
        assertEquals("取得进步", text(R.id.tv_col_learn_hint))
        assertEquals("She makes progress every day.", text(R.id.tv_col_learn_example))
        assertEquals(3, db { it.collocationCacheDao().countByBook(1) })

        // All three are marked learned straight in the DAO, then the page is left and reopened.
        // This checks that the done state and the hidden quiz button are decided when the page
        // opens.
        db { d -> listOf("make progress", "take a break", "pay attention").forEach { d.collocationDao.markLearned(it) } }
        main.onSupportNavigateUp()
        TestSupport.idle()
        openLearn()
        assertEquals("今日固定搭配目标已完成！", text(R.id.tv_col_learn_done))
        assertEquals(View.GONE, page().findViewById<View>(R.id.btn_col_learn_quiz).visibility)
    }

    @Test
    fun rightAnswerRaisesLevelMarksLearnedAndContinueReturnsToLearnPage() {
        openLearn()
        // The words differ from the expected "makes progress" only in spaces and case, so this
        // passes only if grading trims the input and ignores case.
        answer(" MAKES ", "Progress")
        assertEquals("回答正确！记忆等级 1 / 10", text(R.id.tv_col_quiz_result))
        assertEquals(1, db { it.collocationDao.getStat("make progress")!!.level })
        assertEquals(1, db { it.collocationCacheDao().getByKey("make progress")!!.learned })

        assertEquals("继续 →", text(R.id.btn_col_quiz_confirm))
        // After a correct answer the confirm button reads Continue, and clicking it returns to the
        // learn page, now on the next item, take a break.
        click(R.id.btn_col_quiz_confirm)
        waitUntil { dest() == R.id.collocationLearnFragment && text(R.id.tv_col_learn_prototype) == "take a break" }
    }

    @Test
    fun wrongAnswerRecordsReviewAndKeepsIt() {
        openLearn()
        // "make" lacks the -s and "process" is a different word, so grading fails. The cache row
        // stays unlearned, becomes a review item due later, and the stat counts one wrong answer.
        answer("make", "process")
        assertTrue(text(R.id.tv_col_quiz_result).startsWith("回答错误，本句正确答案：makes progress"))
        val cache = db { it.collocationCacheDao().getByKey("make progress")!! }
        assertEquals(0, cache.learned)
        assertEquals(1, cache.isReview)
        assertTrue(cache.dueAt > System.currentTimeMillis())
        assertEquals(1, db { it.collocationDao.getStat("make progress")!!.wrongCount })
    }

    @Test
    fun gradedQuizShowsItsResultAgainAfterSwitchingTabs() {
        openLearn()
        answer("make", "process")
        val result = text(R.id.tv_col_quiz_result)
        // Going to the grammar tab and back must restore the graded quiz, not a fresh one: the
        // same result text and the Continue label.
        main.findViewById<MotionLayout>(R.id.grammarMotionLayout).performClick()
        TestSupport.idle()
        main.findViewById<MotionLayout>(R.id.abcMotionLayout).performClick()
        waitUntil { dest() == R.id.collocationQuizFragment && page().findViewById<View>(R.id.tv_col_quiz_result).visibility == View.VISIBLE }
        assertEquals(result, text(R.id.tv_col_quiz_result))
        assertEquals("继续 →", text(R.id.btn_col_quiz_confirm))
        click(R.id.btn_col_quiz_confirm)
        waitUntil { dest() == R.id.collocationLearnFragment }
    }

    @Test
    fun reviewFollowedByReviewStaysOnQuizWithNextSentence() {
        openLearn()
        // Both of the first two items are made reviews. So after the wrong answer on the first,
        // Continue stays on the quiz and loads the second sentence, with the Confirm label back
        // and the result hidden.
        db { d -> d.collocationDao.markReview("make progress", 1); d.collocationDao.markReview("take a break", 2) }
        main.onSupportNavigateUp()
        TestSupport.idle()
        openLearn()
        answer("x", "y")
        click(R.id.btn_col_quiz_confirm)
        waitUntil { text(R.id.tv_col_quiz_hint) == "休息一下" }
        assertEquals(R.id.collocationQuizFragment, dest())
        assertEquals("确认", text(R.id.btn_col_quiz_confirm))
        assertEquals(View.GONE, page().findViewById<View>(R.id.tv_col_quiz_result).visibility)
        assertEquals("Let's ___(1) a ___(2) after lunch.", text(R.id.tv_col_quiz_sentence))
    }

    @Test
    fun collocationCommentsOpenForTheKey() {
        openLearn()
        answer("makes", "progress")
        click(R.id.ll_col_quiz_comment)
        // The comment entry starts CommentActivity with the collocation key as an extra. Building
        // that activity from the same intent checks that it hosts a CommentFragment for targetType
        // 2 and targetId 1.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals("make progress", intent.getStringExtra(CommentActivity.EXTRA_COLLOCATION_KEY))
        val comments = Robolectric.buildActivity(CommentActivity::class.java, intent).setup().get()
        waitUntil { comments.supportFragmentManager.fragments.any { it is CommentFragment && it.targetId == 1 && it.targetType == 2 } }
    }

    @Test
    fun wordCardAlignsMissingPhoneticsAndShowsCommentCount() {
        // Posting one comment on word 102 through RetrofitClient first gives the card a count of 1
        // to show.
        RetrofitClient.commentApiService.postComment(1, 102, "好词", null, null).execute()
        // sit is the second word of book 1
        db { it.cacheWordDao().insert(CacheWord(102, "sit", null, null, 1)) }
        // The cached row is inserted with two null fields. The wait then requires the card to show
        // a US and a UK phonetic, and the cache row to end up with usPhonetic filled in.
        TestSupport.navigate(main, R.id.wordCardViewFragment, android.os.Bundle().apply { putInt("wordId", 102); putInt("bookId", 1) })
        waitUntil { text(R.id.tv_PT) == "美 /sɪt/   英 /sɪt/" && text(R.id.tv_comment_entry) == "评论 (1)" }
        assertEquals("sit  /sɪt/", text(R.id.tv_word))
        assertEquals("sɪt", db { it.cacheWordDao().getById(102)!!.usPhonetic })

        // Unlike the collocation comments, the word card opens comments inside the same
        // NavController, passing the word id as targetId and targetType 1.
        click(R.id.tv_comment_entry)
        val nav = main.findNavController(R.id.fragment2)
        assertEquals(R.id.commentFragment, dest())
        assertEquals(102, nav.currentBackStackEntry?.arguments?.getInt("targetId"))
        assertEquals(1, nav.currentBackStackEntry?.arguments?.getInt("targetType"))
    }

    @Test
    fun wordSearchBlankToastsAndTapOpensCard() {
        TestSupport.navigate(main, R.id.wordSearchFragment)
        // An empty search field is refused with a toast before any request is made.
        click(R.id.btn_word_search)
        assertEquals("请输入单词", ShadowToast.getTextOfLatestToast())

        // The prefix "se" matches two words here, with "see" first. Tapping it must open its card
        // and cache it under id 101 with book 1.
        page().findViewById<EditText>(R.id.et_word_search).setText("se")
        click(R.id.btn_word_search)
        val list = { page().findViewById<LinearLayout>(R.id.ll_word_search_results) }
        waitUntil { list().childCount == 2 }
        assertEquals("see  /siː/", (list().getChildAt(0) as TextView).text.toString())
        list().getChildAt(0).performClick()
        waitUntil { dest() == R.id.wordCardViewFragment && text(R.id.tv_word).startsWith("see") }
        assertEquals("see" to 1, db { it.cacheWordDao().getById(101)!!.let { w -> w.text to w.bookId } })
    }

    @Test
    fun grammarListOpensDetailWithTitleAndContent() {
        // The list must load three entries before the second is tapped. The detail check then
        // waits for the content text, since the title alone does not show the detail has loaded.
        main.findViewById<MotionLayout>(R.id.grammarMotionLayout).performClick()
        val list = { page().findViewById<LinearLayout>(R.id.ll_grammar_list) }
        waitUntil { dest() == R.id.grammarFragment && list().childCount == 3 }
        list().getChildAt(1).performClick()
        waitUntil { dest() == R.id.grammarDetailFragment && text(R.id.tv_grammar_content).isNotEmpty() }
        assertEquals("现在进行时", text(R.id.tv_grammar_title))
        assertTrue(text(R.id.tv_grammar_content).startsWith("现在进行时表示此刻正在进行的动作"))
    }
}
