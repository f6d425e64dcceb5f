/*
 * Sends a voice comment with optional text to the fragment's target and refreshes the comment list
 * in CommentFragment on success. The audio is read into memory on the IO dispatcher and wrapped as
 * an audio/mp4 multipart part. It is uploaded next to a plain-text body with the recorded length in
 * seconds, and with replyTarget's rootId and replyToUserId when one is set. Whatever the outcome,
 * the fragment's sending flag is cleared and the recorded file is deleted.
 */
package com.example.abcgrammar.activity

import android.content.Context
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.network.RetrofitClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun uploadVoiceCoroutine(
    context: Context,
    audioFile: File,
    commentFragment: CommentFragment,
    content: String,
    replyTarget: CommentFragment.ReplyTarget?,
    seconds: Int
) {
    try {
        // The early return still passes through finally, which resets sending and deletes the file
        // again. Deleting a file that is already gone just returns false.
        if (!RetrofitClient.isNetworkAvailable(context)) {
            Toast.makeText(context, "网络不可用", Toast.LENGTH_SHORT).show()
            audioFile.delete()
            return
        }

        val fileBytes = withContext(Dispatchers.IO) {
            audioFile.readBytes()
        }
        val textBody = content.toRequestBody("text/plain".toMediaType())
        val mediaType = "audio/mp4".toMediaType()
        val audioPart = MultipartBody.Part.createFormData(
            "file", audioFile.name, fileBytes.toRequestBody(mediaType)
        )
        // A null replyTarget sends a null rootId and replyToUserId. A null response body makes !!
        // throw, and the catch reports it with the exception message.
        val resp = withContext(Dispatchers.IO) {
            RetrofitClient.getApiService().uploadFeedbackVoiceComment(
                commentFragment.targetType, commentFragment.targetId, seconds, textBody,
                replyTarget?.rootId, replyTarget?.replyToUserId, audioPart
            ).execute().body()!!
        }
        if (resp.status == "success") {
            // On success, the input is cleared, the reply target is dropped, the list is reloaded
            // and the view scrolls back to position 0.
            commentFragment.requireView().findViewById<EditText>(R.id.et_comment).setText("")
            commentFragment.clearReplyTarget()
            commentFragment.loadList(false)
            commentFragment.requireView().findViewById<RecyclerView>(R.id.comment_recycler)
                .scrollToPosition(0)
        } else {
            Toast.makeText(context, "语音发布失败，请重试", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "语音发布出错：${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on every path, including the early return and exceptions, so the sending flag
        // cannot stay set and the recording is not left on disk.
        commentFragment.sending = false
        audioFile.delete()
    }
}
