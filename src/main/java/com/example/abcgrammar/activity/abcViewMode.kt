/*
 * Holds MainActivity's navigation state (current page, current tab, each tab's last page and the
 * open grammar topic) in its SavedStateHandle. save() copies them into the "viewmodel" preferences
 * under the same names and load() reads them back, so a new process can reopen the same page. The
 * account page asks it for the study time and to upload the study records.
 */
package com.example.abcgrammar.activity

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.example.abcgrammar.activity.db.WordDatabase
import com.example.abcgrammar.activity.network.RetrofitClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class abcViewMode(application: Application, private val handle: SavedStateHandle) : AndroidViewModel(application) {

    private val intKeys = listOf(
        "currentFrgment", "currentButton", "abcMotionLayoutFragment",
        "grammarMotionLayoutFragment", "accountMotionLayoutFragment", "grammarDetailId"
    )

    private fun int(key: String): Int = handle.get<Int>(key) ?: 0

    fun getcurrentFrgment() = int("currentFrgment")
    fun setcurrentFrgment(id: Int) = handle.set("currentFrgment", id)
    fun getcurrentButton() = int("currentButton")
    fun setcurrentButton(button: Int) = handle.set("currentButton", button)
    fun getabcMotionLayoutFragment() = int("abcMotionLayoutFragment")
    fun setabcMotionLayoutFragment(id: Int) = handle.set("abcMotionLayoutFragment", id)
    fun getgrammarMotionLayoutFragment() = int("grammarMotionLayoutFragment")
    fun setgrammarMotionLayoutFragment(id: Int) = handle.set("grammarMotionLayoutFragment", id)
    fun getaccountMotionLayoutFragment() = int("accountMotionLayoutFragment")
    fun setaccountMotionLayoutFragment(id: Int) = handle.set("accountMotionLayoutFragment", id)
    fun getgrammarDetailId() = int("grammarDetailId")
    fun setgrammarDetailId(id: Int) = handle.set("grammarDetailId", id)
    fun getgrammarDetailTitle(): String = handle.get<String>("grammarDetailTitle") ?: ""
    fun setgrammarDetailTitle(title: String?) = handle.set("grammarDetailTitle", title)

    private fun prefs() = getApplication<Application>().getSharedPreferences("viewmodel", Context.MODE_PRIVATE)

    fun save() {
        val ed = prefs().edit()
        intKeys.forEach { ed.putInt(it, int(it)) }
        ed.putString("grammarDetailTitle", getgrammarDetailTitle()).apply()
    }

    fun load() {
        val sp = prefs()
        intKeys.forEach { handle.set(it, sp.getInt(it, 0)) }
        handle.set("grammarDetailTitle", sp.getString("grammarDetailTitle", ""))
    }

    /**
     * Passes today's and the total stay time to callback, in seconds. MainActivity stores both in
     * the "timer" preferences in milliseconds; the figures are the device's own, whoever userId is.
     */
    fun getStudyTimeStats(userId: Int, callback: (Int, Int) -> Unit) {
        val sp = getApplication<Application>().getSharedPreferences("timer", Context.MODE_PRIVATE)
        callback((sp.getLong("todayStayTime", 0L) / 1000).toInt(), (sp.getLong("totalStayTime", 0L) / 1000).toInt())
    }

    /**
     * Sends the study records to the server: the stay times of the "timer" preferences, the module
     * usage of the "usage" preferences, the phonetic progress and the collocation stats of the
     * database. The work runs on Dispatchers.IO; callback gets, on the main thread, whether the
     * server accepted it and the message to show otherwise.
     */
    fun uploadAllStats(userId: Int, callback: (Boolean, String?) -> Unit) {
        val app = getApplication<Application>()
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    val timerSp = app.getSharedPreferences("timer", Context.MODE_PRIVATE)
                    val timer = JsonObject()
                    timer.addProperty("todayStayTime", timerSp.getLong("todayStayTime", 0L))
                    timer.addProperty("totalStayTime", timerSp.getLong("totalStayTime", 0L))
                    timer.addProperty("day", timerSp.getString("day", "") ?: "")
                    val usage = JsonObject()
                    app.getSharedPreferences("usage", Context.MODE_PRIVATE).all.forEach { (key, value) ->
                        if (value is Long) usage.addProperty(key, value)
                    }
                    val stats = WordDatabase.getInstance(app)!!.collocationDao.getAllStats()
                    val body = JsonObject()
                    body.add("timer", timer)
                    body.add("usage", usage)
                    body.addProperty("phoneticProgress", app.getSharedPreferences("phonetic_progress", Context.MODE_PRIVATE).getString("progress", "{}"))
                    body.add("collocationStats", Gson().toJsonTree(stats))
                    val resp = RetrofitClient.getApiService().uploadStats(body).execute().body()
                    Pair(resp?.status == "success", resp?.message)
                } catch (e: Exception) {
                    Pair(false, e.message ?: e.toString())
                }
            }
            callback(result.first, result.second)
        }
    }
}
