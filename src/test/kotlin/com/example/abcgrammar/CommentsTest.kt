/*
 * Issue 6: the comment page opened through MainActivity's NavController against the stand-in
 * server: loading, posting, replies with folding, likes, deleting, emoji, voice upload and playback.
 */
package com.example.abcgrammar

import android.Manifest
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.example.abcgrammar.TestSupport.app
import com.example.abcgrammar.TestSupport.waitUntil
import com.example.abcgrammar.activity.CommentFragment
import com.example.abcgrammar.activity.MainActivity
import com.example.abcgrammar.activity.network.RetrofitClient
import com.example.abcgrammar.util.VoicePlayer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/**
 * Drives the comment page through MainActivity's NavController for target (3, 301), or 302 where a
 * target with no comments is needed. Comments are seeded through the same Retrofit services the
 * app uses, signed in as whichever user TestSupport last signed in. Tests check both the page's
 * comments list and what the server stores afterwards.
 */
@RunWith(RobolectricTestRunner::class)
class CommentsTest {
    /**
     * Set by open; each call launches a new MainActivity, so a test that calls open twice works on
     * the second page.
     */
    private lateinit var main: MainActivity
    private lateinit var page: CommentFragment

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Posts on target (3, 301) as the user currently signed in and requires the server to answer
     * "success".
     */
    private fun post(text: String, root: Int? = null, to: Int? = null) = assertEquals("success",
        RetrofitClient.commentApiService.postComment(3, 301, text, root, to).execute().body()!!.status)

    /**
     * Uploads a voice comment of the given length in seconds. The text part is empty and the file
     * is 64 zero bytes declared as audio/mp4.
     */
    private fun postVoice(seconds: Int) = assertEquals("success", RetrofitClient.getApiService().uploadFeedbackVoiceComment(
        3, 301, seconds, "".toRequestBody("text/plain".toMediaType()), null, null,
        MultipartBody.Part.createFormData("file", "a.m4a", ByteArray(64).toRequestBody("audio/mp4".toMediaType()))
    ).execute().body()!!.status)

    /**
     * Reads the server's list directly; getComments takes the id before the type, the reverse of
     * postComment.
     */
    private fun list() = RetrofitClient.commentApiService.getComments(301, 3).execute().body()!!.data!!.list!!

    /** Signs in as "me", opens the comment page of target (3, id) as the phonetic page does, waits for n items. */
    private fun open(n: Int, id: Int = 301) {
        TestSupport.signIn("me")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.navigate(main, R.id.commentFragment, bundleOf("targetType" to 3, "targetId" to id, "title" to "æ"))
        page = TestSupport.currentFragment(main) as CommentFragment
        // Waiting for the progress bar to hide as well as the count means the load has finished,
        // so n = 0 does not pass before the request returns.
        waitUntil { page.comments.size == n && v<View>(R.id.comment_progress).visibility == View.GONE }
    }

    private fun <T : View> v(id: Int): T = page.requireView().findViewById(id)
    /**
     * Asserts that a listener handled the click, then drains the main looper so what the click
     * posted has run.
     */
    private fun click(view: View) { assertTrue(view.performClick()); TestSupport.idle() }

    /** The laid-out row of top-level comment i. */
    private fun row(i: Int): View {
        val rv = v<RecyclerView>(R.id.comment_recycler)
        // Measuring and laying the list out at a fixed 1080×4000 px makes the RecyclerView bind
        // its rows. Without a layout, findViewHolderForAdapterPosition returns null.
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        rv.measure(exactly(1080), exactly(4000))
        rv.layout(0, 0, 1080, 4000)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun <T : View> View.f(id: Int): T = findViewById(id)
    private fun replies(i: Int) = row(i).f<RecyclerView>(R.id.rv_replies)
    /**
     * Row j of the nested reply list under the first top-level comment.
     */
    private fun reply(j: Int) = replies(0).findViewHolderForAdapterPosition(j)!!.itemView

    private fun send(text: String, n: Int, cond: () -> Boolean) {
        v<EditText>(R.id.et_comment).setText(text)
        click(v(R.id.btn_comment_send))
        // Waits for the reload after posting: n is the count of top-level comments, and cond
        // checks what else should have changed.
        waitUntil { page.comments.size == n && cond() }
    }

    @Test
    fun loadsBothUsersCommentsAndShowsEmptyLabelWhenNone() {
        TestSupport.signIn("other"); post("hi from other")
        TestSupport.signIn("me"); post("hi from me")
        open(2)
        assertEquals("评论 · æ", main.supportActionBar!!.title)
        // The comment posted later is listed first.
        assertEquals("hi from me", row(0).f<TextView>(R.id.tv_content).text.toString())
        assertEquals("other", row(1).f<TextView>(R.id.tv_nickname).text.toString())
        // isOwn is true only for the comment posted by the signed-in user "me".
        assertEquals(listOf(true, false), page.comments.map { it.isOwn() })

        // Target 302 has no comments, so the page shows its empty label instead of rows.
        open(0, id = 302)
        waitUntil { v<View>(R.id.comment_empty).visibility == View.VISIBLE }
    }

    @Test
    fun postRefusesBlankThenPostsAndReloads() {
        open(0)
        v<EditText>(R.id.et_comment).setText("   ")
        click(v(R.id.btn_comment_send))
        // A blank comment is refused with a toast, and nothing is posted.
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast())
        // A successful send clears the input.
        send("first!", 1) { v<EditText>(R.id.et_comment).text.isEmpty() }
        assertEquals("first!", list()[0].content)
    }

    @Test
    fun repliesLandNestedAndFoldAfterTwo() {
        TestSupport.signIn("other"); post("root")
        post("o1", root = list()[0].id)
        open(1)
        // Tapping reply on a nested reply addresses the next comment to that reply's author, and
        // both the input hint and the reply banner show the author's name.
        click(reply(0).f(R.id.tv_reply_reply))
        assertEquals("回复 @other", v<EditText>(R.id.et_comment).hint.toString())
        assertEquals(View.VISIBLE, v<View>(R.id.ll_reply_hint).visibility)
        assertEquals("回复 @other", v<TextView>(R.id.tv_reply_hint).text.toString())
        send("r2", 1) { page.comments[0].replies!!.size == 2 }
        // After the send, the reply banner is hidden again.
        assertEquals(View.GONE, v<View>(R.id.ll_reply_hint).visibility)
        assertEquals("other", page.comments[0].replies!![1].replyToNickname)
        assertEquals("回复 @other", reply(1).f<TextView>(R.id.tv_reply_to).text.toString())
        // Tapping reply on the top-level row replies to the root comment itself.
        click(row(0).f(R.id.tv_reply))
        send("r3", 1) { page.comments[0].replies!!.size == 3 }

        val more = row(0).f<TextView>(R.id.tv_more_replies)
        // With three replies, only the first two show, and the link counts the hidden ones: 3 − 2
        // = 1.
        assertEquals("展开更多 1 条回复", more.text.toString())
        assertEquals(2, replies(0).adapter!!.itemCount)
        click(more)
        assertEquals(3, replies(0).adapter!!.itemCount)
        assertEquals("收起回复", row(0).f<TextView>(R.id.tv_more_replies).text.toString())
        // Collapsing shows the first two replies again.
        click(row(0).f(R.id.tv_more_replies))
        assertEquals(2, replies(0).adapter!!.itemCount)
    }

    @Test
    fun likeTogglesCountOnServer() {
        TestSupport.signIn("other"); post("like me")
        open(1)
        click(row(0).f(R.id.ll_like))
        // The liked flag comes from the reload after the server toggles the like, so the wait
        // covers the round trip.
        waitUntil { page.comments[0].isLiked }
        assertEquals("1", row(0).f<TextView>(R.id.tv_like_count).text.toString())
        click(row(0).f(R.id.ll_like))
        waitUntil { !page.comments[0].isLiked }
        // A like count of zero is shown as an empty label, not as "0".
        assertEquals("", row(0).f<TextView>(R.id.tv_like_count).text.toString())
    }

    @Test
    fun longPressDeletesOwnCommentOnlyAfterConfirm() {
        TestSupport.signIn("other"); post("theirs")
        TestSupport.signIn("me"); post("mine")
        open(2)
        // A long press on another user's comment is not handled and opens no dialog.
        assertFalse(row(1).performLongClick())
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(row(0).performLongClick())
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The comment is deleted only after the confirm button is tapped, and the other user's
        // comment remains.
        waitUntil { page.comments.size == 1 }
        assertEquals("theirs", page.comments[0].content)
    }

    @Test
    fun emojiTapAppendsAndDeleteKeyRemovesIt() {
        open(0)
        click(v(R.id.btn_comment_emoji))
        assertEquals(View.VISIBLE, v<View>(R.id.ll_emoji_panel).visibility)
        // Selects the second emoji tab. The row and column indices below pick emoji from its first
        // row.
        click(v<LinearLayout>(R.id.ll_emoji_tabs).getChildAt(1))
        val firstRow = (v<LinearLayout>(R.id.ll_emoji).getChildAt(0) as LinearLayout).getChildAt(0) as LinearLayout
        click(firstRow.getChildAt(0))
        click(firstRow.getChildAt(2))
        assertEquals("👍👌", v<EditText>(R.id.et_comment).text.toString())
        // Each of these emoji is a surrogate pair, and the delete key removes the whole last
        // emoji, not one UTF-16 unit.
        click(v(R.id.btn_emoji_del))
        assertEquals("👍", v<EditText>(R.id.et_comment).text.toString())
    }

    @Test
    fun holdToSpeakUploadsRecordingWithLengthAndTarget() {
        open(0)
        // Granting RECORD_AUDIO lets the press start recording instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click(v(R.id.btn_comment_voice))
        val hold = v<TextView>(R.id.tv_hold_speak)
        assertEquals(View.VISIBLE, hold.visibility)
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // the shadow recorder writes nothing, so the test stands in for the captured audio
        val file = CommentFragment::class.java.getDeclaredField("voiceFile").apply { isAccessible = true }.get(page) as File
        // Reflection is used to reach the private voiceFile and give it 512 bytes to upload.
        file.writeBytes(ByteArray(512) { it.toByte() })
        // Advances the main looper by 3100 ms, so the recording timer sees the button held for 3.1
        // s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 3100, MotionEvent.ACTION_UP, 10f, 10f, 0))
        waitUntil { page.comments.size == 1 }
        val item = list()[0]
        // A hold of 3.1 s is stored on the server as 3 seconds.
        assertEquals(3, item.voiceDuration)
        assertEquals(View.VISIBLE, row(0).f<View>(R.id.ll_voice).visibility)
        assertEquals("3″", row(0).f<TextView>(R.id.tv_voice_time).text.toString())
    }

    @Test
    fun tappedVoiceBarIsThePlayingOneUntilThePageCloses() {
        TestSupport.signIn("other"); postVoice(2); postVoice(4)
        open(2)
        // The comment holds a server-relative path; VoicePlayer is given the absolute URL, so the
        // same URL must be resolved here for the lookups below.
        val url = RetrofitClient.resolveUrl(page.comments[0].voiceUrl)!!
        // Registers a 4000 ms clip for that URL so the shadow MediaPlayer can prepare it instead
        // of failing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(4000, 0))
        click(row(0).f(R.id.ll_voice))
        // VoicePlayer sets currentUrl in play, before the clip is prepared, so it is already the
        // tapped URL.
        assertEquals(url, VoicePlayer.currentUrl())
        assertTrue(row(0).f<ImageView>(R.id.tv_voice_icon).tag != null)
        // Only the tapped bar's icon has a tag, and the tag is what marks the bar as playing.
        assertNull(row(1).f<ImageView>(R.id.tv_voice_icon).tag)
        main.onSupportNavigateUp()
        TestSupport.idle()
        // Closing the page stops playback, so currentUrl returns to null.
        assertNull(VoicePlayer.currentUrl())
    }

    @Test
    fun playbackErrorShowsToast() {
        TestSupport.signIn("other"); postVoice(2)
        open(1)
        val url = RetrofitClient.resolveUrl(page.comments[0].voiceUrl)!!
        // The shadow MediaPlayer throws this IOException from setDataSource. VoicePlayer's catch
        // calls stop and passes the message to onError, and the page shows it after its own
        // prefix.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(url)), java.io.IOException("坏文件"))
        click(row(0).f(R.id.ll_voice))
        assertEquals("语音播放失败：坏文件", ShadowToast.getTextOfLatestToast())
        assertNull(VoicePlayer.currentUrl())
    }
}
