/*
 * Drives the account page of MainActivity end to end in Robolectric, against the server that
 * TestSupport starts and that RetrofitClient points at. Each test signs in through TestSupport,
 * seeds the shared preferences or the word database, opens the account tab with openAccount and
 * then checks views, toasts, started intents and what the server returns. The helpers below read
 * from the same preference files and database the app uses, so a seeded value reaches the page
 * only if it is written before the page loads. TestSupport.reset in setUp clears this state
 * between tests.
 */
package com.example.abcgrammar

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.navigation.findNavController
import com.example.abcgrammar.TestSupport.app
import com.example.abcgrammar.TestSupport.waitUntil
import com.example.abcgrammar.activity.LoginActivity
import com.example.abcgrammar.activity.MainActivity
import com.example.abcgrammar.activity.db.CollocationCache
import com.example.abcgrammar.activity.db.CollocationStat
import com.example.abcgrammar.activity.db.WordDatabase
import com.example.abcgrammar.activity.network.RetrofitClient
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Before
    fun setUp() = TestSupport.reset()

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Runs the block on an IO thread and blocks until it returns, so database calls stay off the
     * looper thread the test runs on.
     */
    private fun <T> db(block: (WordDatabase) -> T): T = runBlocking(Dispatchers.IO) { block(WordDatabase.getInstance(app)!!) }
    private fun <T : View> MainActivity.v(id: Int): T = findViewById(id)
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun date(pattern: String, ms: Long = System.currentTimeMillis()) = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ms))
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Writing today's date under "day" keeps ActivityResumeHandler from treating the resume as a
     * new day and zeroing todayStayTime. It compares "day" with the same yyyy-MM-dd pattern and
     * default locale. commit writes synchronously, so the values are in place before MainActivity
     * starts.
     */
    private fun timer(today: Long, total: Long) = prefs("timer").edit().putLong("todayStayTime", today)
        .putLong("totalStayTime", total).putString("day", date("yyyy-MM-dd")).commit()

    /**
     * Launches MainActivity, taps the account tab and drains the main looper so the account page
     * is laid out before the test reads its views.
     */
    private fun openAccount(): MainActivity {
        val main = TestSupport.launchMain().get()
        main.click(R.id.accountMotionLayout)
        TestSupport.idle()
        return main
    }

    /**
     * The upload runs asynchronously; the cooldown timestamp is written once it has finished, so
     * the wait ends only after the server has the records.
     */
    private fun upload(main: MainActivity) {
        main.click(R.id.BT_uploadProgress)
        waitUntil { prefs("Login").getLong("upload_cooldown_until", 0L) > 0 }
    }

    private fun chooserText(main: MainActivity): String? {
        // nextStartedActivity removes the intent it returns, so each call checks the next share
        // sheet in turn.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
    }

    /**
     * Depth-first search for the first EditText under v, so the input can be found inside a dialog
     * without knowing its id. Returns null if there is none.
     */
    private fun editText(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    @Test
    fun headerShowsLoginStudyTimeAndVipRule() {
        TestSupport.signIn("13812345678")
        prefs("Login").edit().putString("nickname", "小红").putString("vipSource", "gift").putString("vipExpireTime",
            date("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis() + 30 * 86_400_000L)).commit()
        timer(90_000, 3_725_000)
        val main = openAccount()
        assertEquals("账号：138****5678", main.v<TextView>(R.id.tv_phone).text)
        assertEquals("小红", main.v<TextView>(R.id.tv_nickname).text)
        // 90_000 ms is 1 minute 30 seconds, shown with minutes and seconds.
        assertEquals("1分30秒", main.v<TextView>(R.id.tv_useTime).text)
        // 3_725_000 ms is 1 h 2 min 5 s; the total is shown in hours and minutes, and the 5
        // seconds are dropped.
        assertEquals("1小时2分", main.v<TextView>(R.id.tv_totalUseTime).text)
        // A gift VIP that expires 30 days from now (30 × 86_400_000 ms) hides the VIP centre
        // button.
        assertEquals(View.GONE, main.v<Button>(R.id.BT_vipCenter).visibility)
    }

    @Test
    fun uploadThenRestoreBringsBackClearedStores() {
        TestSupport.signIn()
        timer(90_000, 3_725_000)
        // The key "COMMENT" is the name UsageTracker stores for Module.COMMENT.
        prefs("usage").edit().putLong("COMMENT", 5_000L).commit()
        prefs("phonetic_progress").edit().putString("progress", """{"3":{"mastered":1,"errorTimes":2}}""").commit()
        db { it.collocationDao.saveStats(listOf(CollocationStat("get up", level = 3))) }
        val main = openAccount()
        upload(main)
        TestSupport.idle()
        assertEquals("学习记录已上传", toast())
        val left = prefs("Login").getLong("upload_cooldown_until", 0L) - System.currentTimeMillis()
        // The cooldown is set to about 30 minutes from the upload. The lower bound of 29 minutes
        // allows for the time the test itself takes.
        assertTrue(left in 29 * 60_000L..30 * 60_000L)
        assertTrue(main.v<Button>(R.id.BT_uploadProgress).let { !it.isEnabled && it.text.endsWith("后可再次上传") })

        // Clears every local store the upload covered, so the values checked after the restore can
        // only have come from the server.
        listOf("timer", "usage", "phonetic_progress").forEach { prefs(it).edit().clear().commit() }
        db { it.clearAllTables() }
        main.click(R.id.BT_restoreProgress)
        waitUntil { prefs("Login").getLong("restore_cooldown_until", 0L) > 0 }
        TestSupport.idle()
        assertEquals("学习记录已恢复", toast())
        // The total stay time, the module usage, the phonetic progress JSON and the collocation
        // level each come back exactly as they were uploaded.
        assertEquals(3_725_000L, prefs("timer").getLong("totalStayTime", 0L))
        assertEquals(5_000L, prefs("usage").getLong("COMMENT", 0L))
        assertEquals("""{"3":{"mastered":1,"errorTimes":2}}""", prefs("phonetic_progress").getString("progress", null))
        assertEquals(3, db { it.collocationDao.getStat("get up") }?.level)
        // The page relabels the total from the restored timer, and 3_725_000 ms is again shown as
        // 1 h 2 min.
        assertEquals("1小时2分", main.v<TextView>(R.id.tv_totalUseTime).text)
    }

    @Test
    fun restoreOfflineSaysSoAndKeepsButton() {
        TestSupport.signIn()
        val main = openAccount()
        // With no active network, RetrofitClient.isNetworkAvailable sees a null activeNetworkInfo
        // and returns false, so the restore stops before any request is sent.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        main.click(R.id.BT_restoreProgress)
        waitUntil { toast() == "网络不可用" }
        assertTrue(main.v<Button>(R.id.BT_restoreProgress).let { it.isEnabled && it.text == "从服务器恢复记录" })
    }

    @Test
    fun badgeCountsReplyAndMyCommentsClearsIt() {
        // One service object serves all three users: the OkHttp interceptor reads the token from
        // the "Login" preferences on each request, so every signIn switches who the later calls
        // act as.
        val comments = RetrofitClient.commentApiService
        val me = TestSupport.signIn("13800000001")
        // Target type 3 is a phonetic, and target 302 is the phonetic whose name appears below.
        comments.postComment(3, 302, "这个音标好难", null, null).execute()
        val rootId = comments.getComments(302, 3).execute().body()!!.data!!.list!!.first().id
        TestSupport.signIn("13800000002")
        // The second user replies under the first user's root comment and addresses it to the
        // first user's id, which is what counts as one unread reply.
        comments.postComment(3, 302, "多听几遍", rootId, me.userId).execute()
        TestSupport.signIn("13800000001")

        val main = openAccount()
        val badge = main.v<TextView>(R.id.tv_comment_badge)
        waitUntil { badge.visibility == View.VISIBLE }
        assertEquals("1", badge.text)

        main.click(R.id.BT_myComment)
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        // Opening the my-comments list marks the replies as read, and the badge is hidden.
        assertEquals(View.GONE, badge.visibility)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView!!
        // Each entry shows the comment text, a new line and the name of the phonetic it was posted
        // on.
        assertEquals("这个音标好难\n—— ɪ", list.adapter.getItem(0).toString())
        // Tapping an entry navigates to the comment page of that target, with its id as an
        // argument and its name in the title.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        TestSupport.idle()
        val entry = main.findNavController(R.id.fragment2).currentBackStackEntry!!
        assertEquals(R.id.commentFragment, entry.destination.id)
        assertEquals(302, entry.arguments?.getInt("targetId"))
        assertEquals("评论 · ɪ", main.supportActionBar!!.title)
    }

    @Test
    fun nicknameRefusesBlankThenSaves() {
        TestSupport.signIn("13812345678", "pw")
        val main = openAccount()
        main.click(R.id.tv_nickname)
        TestSupport.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = editText(dialog.window!!.decorView)!!
        input.setText("  ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("昵称不能为空", toast())
        // A blank nickname gives a toast and leaves the dialog open instead of dismissing it.
        assertTrue(dialog.isShowing)
        input.setText("小明")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { main.v<TextView>(R.id.tv_nickname).text == "小明" }
        assertEquals("小明", prefs("Login").getString("nickname", null))
        // Logging in again returns the new nickname from the server, which shows the change was
        // saved there and not only locally.
        assertEquals("小明", RetrofitClient.getApiService().login("13812345678", "pw").execute().body()!!.data!!.nickname)
    }

    @Test
    fun pickedAvatarIsUploadedSavedAndShown() {
        TestSupport.signIn()
        val main = openAccount()
        val file = File(app.cacheDir, "avatar.png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        main.click(R.id.fl_avatar)
        TestSupport.idle()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The saved avatar is the server-relative path that the upload returned.
        waitUntil { prefs("Login").getString("avatar", "")!!.startsWith("files/avatar/") }
        val iv = main.v<ImageView>(R.id.iv_avatar)
        // AvatarLoader scales the shorter side to sizePx. At density 1 this is 72 px, so the 8×8
        // PNG decodes with sample 1 and is scaled by 9 to 72×72.
        val size = (72 * main.resources.displayMetrics.density).toInt()
        // The view's tag holds the relative path as given to AvatarLoader; the path is resolved to
        // an absolute URL only for the download.
        waitUntil { iv.tag == prefs("Login").getString("avatar", "") && (iv.drawable as? BitmapDrawable)?.bitmap?.width == size }
    }

    @Test
    fun rankShowsMeAfterUpload() {
        TestSupport.signIn()
        timer(0, 3_725_000)
        val main = openAccount()
        // Uploading first gives the server a total stay time for this user to rank.
        upload(main)
        main.click(R.id.BT_myRank)
        TestSupport.idle()
        val rows = main.v<LinearLayout>(R.id.ll_rank_list)
        waitUntil { rows.childCount > 0 }
        val row = (rows.getChildAt(0) as TextView).text.toString()
        // With only one uploaded user, the first row is "1. " followed by this user's marker and a
        // total of 3_725_000 ms shown as hours and minutes.
        assertTrue(row, row.startsWith("1. ") && row.contains("（我）") && row.endsWith("1小时2分"))
    }

    @Test
    fun shareAndExportOpenShareSheet() {
        TestSupport.signIn()
        val main = openAccount()
        main.click(R.id.BT_share)
        assertTrue(chooserText(main)!!.contains("ABC语法"))

        main.click(R.id.BT_export_sentence)
        // With no practised collocations there is nothing to export, so a toast is shown and no
        // share sheet opens.
        waitUntil { toast() == "还没有练习过的搭配，暂无例句可导出" }
        db {
            it.collocationCacheDao().insertAll(listOf(CollocationCache(1, "get up", 1, "get up", "起床", "daily",
                """[{"text":"I ___ ___ at six.","missing":["get","up"]}]""")))
            // A stat row marks "get up" as practised, which makes its cached example sentences
            // exportable.
            it.collocationDao.saveStats(listOf(CollocationStat("get up")))
        }
        main.click(R.id.BT_export_sentence)
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals("I get up at six.", chooserText(main))
    }

    private fun assertLoginOpened(main: MainActivity) {
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component?.className)
        // The flags must be exactly NEW_TASK together with CLEAR_TASK, so the back stack is
        // cleared and Back cannot return to the account page.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        assertFalse(prefs("Login").contains("userId") || prefs("Login").contains("token"))
    }

    @Test
    fun deleteAccountAfterConfirmLandsOnLogin() {
        TestSupport.signIn("13812345678", "pw")
        val main = openAccount()
        main.click(R.id.BT_deleteAccount)
        TestSupport.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertLoginOpened(main)
        // Deleting the account empties the whole "Login" file, not just the session keys.
        assertTrue(prefs("Login").all.isEmpty())
        // Logging in with the old credentials no longer succeeds, which shows the account was
        // removed on the server.
        assertFalse(RetrofitClient.getApiService().login("13812345678", "pw").execute().body()!!.status == "success")
    }

    @Test
    fun logOutLandsOnLogin() {
        TestSupport.signIn("13812345678")
        val main = openAccount()
        main.click(R.id.BT_exit)
        // Logging out opens the login screen at once, without waiting for any request.
        assertLoginOpened(main)
        // Unlike deleting the account, logging out keeps the phone number under "user".
        assertEquals("13812345678", prefs("Login").getString("user", null))
    }
}
