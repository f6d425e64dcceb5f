/*
 * Issue 7: the VIP page (not VIP, plans, copied WeChat ID, shop link, five-minute cache, failed
 * request), redeem, phonetic learning and the phonetic quiz, opened inside MainActivity as the app
 * opens them, against the stand-in server. ShadowMediaPlayer plays every URL for 300 ms and records
 * the last one, which tells the quiz's current symbol.
 */
package com.example.abcgrammar

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.navigation.findNavController
import com.example.abcgrammar.activity.MainActivity
import com.example.abcgrammar.activity.VipFragment
import com.example.abcgrammar.activity.network.RetrofitClient
import com.example.abcgrammar.application.VipEventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VipPhoneticTest {
    /**
     * Holds the DataSource of the last media handed to a player; playedId clears it before each
     * wait so that only the next question's audio is recorded.
     */
    private var lastSource: DataSource? = null

    @Before
    fun setUp() {
        TestSupport.reset()
        // Comes after reset because signIn's requests need the server address that reset sets.
        TestSupport.signIn()
        // The VIP cache lives for the whole process; each test starts without it.
        VipFragment::class.java.getDeclaredField("cachedInfo").apply { isAccessible = true }.set(null, null)
        // Called for every data source; MediaInfo(300, 0) gives a 300 ms duration and no
        // preparation delay, so playback starts as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider { lastSource = it; ShadowMediaPlayer.MediaInfo(300, 0) }
    }

    /**
     * The primary fragment of the nav host; requireView throws when that fragment has no view.
     */
    private fun view(main: MainActivity): View = TestSupport.currentFragment(main).requireView()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.click(id: Int) = assertTrue(findViewById<View>(id).performClick())
    /**
     * idleFor moves the main looper's clock forward and runs the posts that fall due within the
     * window, so timed playback and delays run without real sleeping.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Opens the page the way the app does; the destination is asserted before the view is
     * returned, so the view belongs to the VIP page.
     */
    private fun openVip(main: MainActivity): View {
        VipEventBus.requestVipPage()
        TestSupport.idle()
        assertEquals(R.id.vipFragment, main.findNavController(R.id.fragment2).currentDestination?.id)
        return view(main)
    }

    @Test
    fun vipPageShowsNotVipPlansCopiesWechatAndReusesTheCache() {
        val main = TestSupport.launchMain().get()
        val v = openVip(main)
        // The status text is set only when the VIP response arrives, so the test waits for it.
        TestSupport.waitUntil { v.text(R.id.tv_vip_status) == "未开通会员" }
        val plans = v.findViewById<LinearLayout>(R.id.vip_plans_container)
        // Both rows must appear, in the order the server lists them.
        assertEquals(listOf("月卡", "年卡"), plans.children.map { it.text(R.id.tv_plan_name) }.toList())
        assertEquals("¥12", plans.getChildAt(0).text(R.id.tv_plan_price))

        v.click(R.id.BT_copy_wechat)
        val clip = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("abc_grammar", clip.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制微信号：abc_grammar", ShadowToast.getTextOfLatestToast())
        val shop = v.findViewById<LinearLayout>(R.id.shop_buttons_container).getChildAt(0) as Button
        assertEquals("打开店铺：ABC 语法小店", shop.text.toString())
        shop.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/shop/abc", intent.dataString)
        assertEquals("付款后兑换码将通过站内消息发送", v.text(R.id.tv_delivery_note))

        // Reopened within five minutes: any request would now fail with a toast; none is made.
        RetrofitClient.baseUrl += "missing/"
        // Popping destroys the VIP fragment, so the reopen below builds a new one that can only
        // use the cache field that setUp clears.
        main.findNavController(R.id.fragment2).popBackStack()
        TestSupport.idle()
        // The toast count before the reopen; any failing request would add a toast.
        val toasts = ShadowToast.shownToastCount()
        val v2 = openVip(main)
        assertEquals("未开通会员", v2.text(R.id.tv_vip_status))
        assertEquals(2, v2.findViewById<LinearLayout>(R.id.vip_plans_container).childCount)
        // Gives a background request time to fail if one had been sent; idle then delivers its
        // toast.
        Thread.sleep(300)
        TestSupport.idle()
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun vipPageRequestFailureShowsToast() {
        // Every request goes to a path the server does not serve, before the page opens.
        RetrofitClient.baseUrl += "missing/"
        val main = TestSupport.launchMain().get()
        val v = openVip(main)
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "网络异常，请稍后重试" }
        // The status stays empty: the failure writes nothing into it.
        assertEquals("", v.text(R.id.tv_vip_status))
    }

    @Test
    fun redeemAnswersInDevelopment() {
        val v = openVip(TestSupport.launchMain().get())
        // Answered without a request, so the toast is read at once.
        v.click(R.id.BT_redeem)
        assertEquals("卡密功能开发中", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun phoneticLearningStepsSwitchesKkPlaysCountsCommentsAndOpensQuiz() {
        // Seeds one comment for target type 3 and id 302 before the page loads; the second
        // symbol's comment line must then count it.
        RetrofitClient.commentApiService.postComment(3, 302, "记住了", null, null).execute()
        val main = TestSupport.launchMain().get()
        val nav = main.findNavController(R.id.fragment2)
        view(main).click(R.id.ll_abc_phonetic)
        TestSupport.idle()
        assertEquals(R.id.phoneticLearnFragment, nav.currentDestination?.id)
        var v = view(main)
        // The symbol list arrives asynchronously; "1/6" means six symbols loaded and the first is
        // shown.
        TestSupport.waitUntil { v.text(R.id.tv_learn_progress) == "1/6" }
        assertEquals("/iː/", v.text(R.id.detail_symbol))
        // Previous is disabled on the first symbol.
        assertFalse(v.findViewById<Button>(R.id.btn_learn_prev).isEnabled)
        v.click(R.id.btn_learn_next)
        // The count loads after moving to the second symbol and shows the seeded comment.
        TestSupport.waitUntil { v.text(R.id.tv_phonetic_learn_comment) == "评论区 (1)" }

        // The comment entry opens the comments of this symbol; back returns to it.
        v.click(R.id.ll_phonetic_learn_comment)
        TestSupport.idle()
        assertEquals(R.id.commentFragment, nav.currentDestination?.id)
        val args = nav.currentBackStackEntry!!.arguments!!
        assertEquals(3, args.getInt("targetType"))
        // The comment page is given the second symbol's target, matching the seeded comment.
        assertEquals(302, args.getInt("targetId"))
        nav.popBackStack()
        TestSupport.idle()
        // The view is looked up again because returning from the comments gave the page a new
        // view.
        v = view(main)
        // The page comes back at the second symbol, so its position survived the trip.
        TestSupport.waitUntil { v.text(R.id.tv_learn_progress) == "2/6" }
        v.click(R.id.btn_learn_prev)

        v.click(R.id.detail_btn_kk)
        assertEquals("/i/", v.text(R.id.detail_symbol))
        v.click(R.id.detail_btn_play)
        assertEquals("⏸ 播放中...", v.text(R.id.detail_btn_play))
        advance(1000)
        // Advancing 1000 ms passes the 300 ms duration, so playback completes and the label goes
        // back to play.
        assertEquals("▶ 播放", v.text(R.id.detail_btn_play))

        v.click(R.id.btn_learn_next)
        assertEquals("2/6", v.text(R.id.tv_learn_progress))
        assertEquals("/ɪ/", v.text(R.id.detail_symbol))
        // Previous becomes enabled once the page has moved past the first symbol.
        assertTrue(v.findViewById<Button>(R.id.btn_learn_prev).isEnabled)
        v.click(R.id.btn_learn_prev)
        assertEquals("1/6", v.text(R.id.tv_learn_progress))
        // Three steps from the first symbol reach the fourth.
        repeat(3) { v.click(R.id.btn_learn_next) }
        v.click(R.id.detail_btn_kk) // ɒ has no KK symbol: the DJ one stays
        assertEquals("/ɒ/", v.text(R.id.detail_symbol))
        repeat(2) { v.click(R.id.btn_learn_next) }
        // Two more steps reach the last of six.
        assertEquals("6/6", v.text(R.id.tv_learn_progress))
        assertEquals("学完了，开始测验", v.text(R.id.btn_learn_next))
        // On the last symbol the next button turns into the quiz entry and the done hint shows.
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.tv_learn_done_hint).visibility)
        v.click(R.id.detail_btn_play_example) // ʌ has no example word audio
        assertEquals("该音标暂无发音素材", ShadowToast.getTextOfLatestToast())

        v.click(R.id.btn_learn_next)
        TestSupport.idle()
        // The quiz opens from the learning page's next button.
        assertEquals(R.id.phoneticQuizFragment, nav.currentDestination?.id)
    }

    @Test
    fun phoneticLearningSurvivesFailuresAndLeavingWhileLoading() {
        val main = TestSupport.launchMain().get()
        val nav = main.findNavController(R.id.fragment2)
        // The nav host's child manager lets pending transactions run at once, without running the
        // main looper, which would also deliver the loaded list.
        val host = main.supportFragmentManager.findFragmentById(R.id.fragment2)!!
        // The list arrives after the page was left for the comments: nothing is drawn on it.
        nav.navigate(R.id.phoneticLearnFragment)
        host.childFragmentManager.executePendingTransactions()
        // The list request can finish in the background while the looper is not run, so its result
        // is queued behind the move to the comments.
        Thread.sleep(500)
        nav.navigate(R.id.commentFragment, android.os.Bundle().apply { putInt("targetType", 3); putInt("targetId", 301) })
        host.childFragmentManager.executePendingTransactions()
        // Runs the queued list result while the learning page is off screen.
        TestSupport.idle()
        nav.popBackStack()
        TestSupport.idle()
        val v = view(main)
        // Back on the page, the list loads again and is shown.
        TestSupport.waitUntil { v.text(R.id.tv_learn_progress) == "1/6" }

        // Unreachable server: the comment count stays plain, and the list load shows the toast.
        RetrofitClient.baseUrl = "http://localhost:1/"
        // The step asks for the new symbol's comment count, which fails against the unreachable
        // address.
        v.click(R.id.btn_learn_next)
        Thread.sleep(500)
        TestSupport.idle()
        assertEquals("评论区", v.text(R.id.tv_phonetic_learn_comment))
        nav.popBackStack()
        TestSupport.navigate(main, R.id.phoneticLearnFragment)
        // Reopening the page loads the list from the unreachable address, which ends in the toast.
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "获取音标数据失败" }
    }

    @Test
    fun phoneticQuizRefusesEarlyAnswerTakesWrongThenRightAndSavesProgress() {
        val main = TestSupport.launchMain().get()
        TestSupport.navigate(main, R.id.phoneticQuizFragment)
        val v = view(main)
        val grid = v.findViewById<GridLayout>(R.id.quiz_grid)
        // Six cells appear once the questions arrive.
        TestSupport.waitUntil { grid.childCount == 6 }
        grid.getChildAt(0).performClick()
        // A tap before any audio has played is refused with a toast.
        assertEquals("请先听发音", ShadowToast.getTextOfLatestToast())

        /** Lets the next question's audio play and returns the id of the symbol it belongs to. */
        fun playedId(wait: Long): Int {
            lastSource = null
            advance(wait)
            return (1..6).first { DataSource.toDataSource(RetrofitClient.resolveUrl("audio/symbol/$it.wav")) == lastSource }
        }
        // Picks the first cell whose tag satisfies match; the tags are compared with the symbol
        // ids.
        fun cell(match: (Any?) -> Boolean) = grid.children.first { match(it.tag) }

        // 500 ms lets the first question's audio play, and one wrong answer records a single error
        // for that symbol.
        val missed = playedId(500)
        cell { it != missed }.performClick()
        assertTrue(v.text(R.id.tv_quiz_feedback).startsWith("✗"))
        // The test expects 1600 ms before the next question's audio after the wrong answer, and
        // 1200 ms after each right one.
        var wait = 1600L
        // Six right answers, one per symbol; left falls from 5 to 0, matching the remaining count
        // in the feedback.
        for (left in 5 downTo 0) {
            val id = playedId(wait)
            cell { it == id }.performClick()
            cell { it != id }.performClick() // a second tap before the next question counts for nothing
            assertEquals("✓ 答对了！($left 个待通过)", v.text(R.id.tv_quiz_feedback))
            wait = 1200L
        }
        advance(800)
        // 800 ms after the last right answer, a dialog is showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // The saved progress is JSON keyed by symbol id as a string, with an entry for each of the
        // six symbols.
        val progress = JSONObject(main.getSharedPreferences("phonetic_progress", Context.MODE_PRIVATE)
            .getString("progress", "{}")!!)
        assertEquals(6, progress.length())
        for (id in 1..6) {
            val entry = progress.getJSONObject(id.toString())
            assertEquals(1, entry.getInt("mastered"))
            // Only the missed symbol carries one error; all six are mastered.
            assertEquals(if (id == missed) 1 else 0, entry.getInt("errorTimes"))
        }

        // The next open reads the saved progress back (no questions load: the server is unreachable).
        ShadowDialog.getLatestDialog().dismiss()
        RetrofitClient.baseUrl += "missing/"
        main.findNavController(R.id.fragment2).popBackStack()
        TestSupport.navigate(main, R.id.phoneticQuizFragment)
        // The count comes from the saved progress alone, since no questions can load now.
        assertEquals("已掌握 6/6", view(main).text(R.id.tv_quiz_progress))
    }

    @Test
    fun phoneticQuizLeftWhileLoading() {
        // ServerSocket(0) listens on a free port but never answers, so requests hang; use closes
        // it at the end of the block, and the pending request then fails.
        ServerSocket(0).use { silent ->
            RetrofitClient.baseUrl = "http://localhost:${silent.localPort}/"
            val main = TestSupport.launchMain().get()
            TestSupport.navigate(main, R.id.phoneticQuizFragment)
            // Taken while the quiz still has its view.
            val ended = TestSupport.loadsEnded(TestSupport.currentFragment(main))
            main.findNavController(R.id.fragment2).popBackStack()
            TestSupport.idle()
            assertEquals(R.id.abcFragment, main.findNavController(R.id.fragment2).currentDestination?.id)
            // The check is returned from the block and waited on after the socket is closed.
            ended
        }.let { TestSupport.waitUntil(it) }
    }

    @Test
    fun pagesLeftWhileTheirRequestOrNextQuestionIsPendingShowNothing() {
        val main = TestSupport.launchMain().get()
        val nav = main.findNavController(R.id.fragment2)
        // The quiz, left at once after an answer, and again as soon as its questions arrive.
        TestSupport.navigate(main, R.id.phoneticQuizFragment)
        val v = view(main)
        TestSupport.waitUntil { v.findViewById<GridLayout>(R.id.quiz_grid).childCount == 6 }
        // 500 ms lets the question's audio play, so the tap below counts as an answer.
        advance(500)
        v.findViewById<GridLayout>(R.id.quiz_grid).getChildAt(0).performClick()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.tv_quiz_feedback).visibility)
        nav.popBackStack()
        // The delayed next question falls due after the page has left. An exception on the main
        // thread here would fail the test through the handler set in reset.
        advance(1200)
        TestSupport.navigate(main, R.id.phoneticQuizFragment)
        val again = view(main)
        TestSupport.waitUntil { again.findViewById<GridLayout>(R.id.quiz_grid).childCount == 6 }
        // The quiz is left as soon as its questions arrive.
        nav.popBackStack()
        advance(500)

        // The grammar tab, a comments page and the VIP page, each left while the server holds its request.
        val toasts = ShadowToast.shownToastCount()
        ServerSocket(0).use { held ->
            RetrofitClient.baseUrl = "http://localhost:${held.localPort}/"
            main.findViewById<View>(R.id.grammarMotionLayout).performClick()
            TestSupport.idle()
            // Taken while the grammar page has its view; the tab switch below then leaves that
            // page.
            val grammar = TestSupport.loadsEnded(TestSupport.currentFragment(main))
            main.findViewById<View>(R.id.abcMotionLayout).performClick()
            TestSupport.navigate(main, R.id.commentFragment, bundleOf("targetType" to 3, "targetId" to 301))
            val comments = TestSupport.loadsEnded(TestSupport.currentFragment(main))
            nav.popBackStack()
            openVip(main)
            val vip = TestSupport.loadsEnded(TestSupport.currentFragment(main))
            nav.popBackStack()
            TestSupport.idle()
            // The checks are returned and waited on after the socket closes and the held requests
            // fail.
            listOf(grammar, comments, vip)
        }.let { ended ->
            TestSupport.waitUntil { ended.all { it() } }
        }
        // The toast count is unchanged, so none of the left pages reported its failed request.
        assertEquals(toasts, ShadowToast.shownToastCount())
    }
}
