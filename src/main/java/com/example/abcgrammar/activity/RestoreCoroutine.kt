/*
 * Restores the study records from the server (launched on Dispatchers.IO). The server sends back the
 * JSON last uploaded by abcViewMode.uploadAllStats, and each part goes back into its store: the stay
 * times into "timer", the module usage into "usage", the phonetic progress into "phonetic_progress"
 * and the collocation stats into the database. Success shows a toast, starts the restore cooldown
 * and shows the study time again; no network or a failure is reported by RestoreOfflineCoroutine or
 * RestoreFailureCoroutine on the main thread.
 */
package com.example.abcgrammar.activity

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import com.example.abcgrammar.activity.db.CollocationStat
import com.example.abcgrammar.activity.db.WordDatabase
import com.example.abcgrammar.activity.network.RetrofitClient
import com.example.abcgrammar.application.MyApplication
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RestoreCoroutine(
    private val fragment: AccountFragment,
    private val userId: Int
) {
    suspend fun run() {
        val ctx = MyApplication.instance
        if (!RetrofitClient.isNetworkAvailable(ctx)) {
            withContext(Dispatchers.Main) { RestoreOfflineCoroutine(fragment).run() }
            return
        }
        try {
            val resp = RetrofitClient.getApiService().restoreStats().execute().body()
            val data = resp?.data
            // A refusal, or no upload to restore, is reported like any other failure.
            if (resp?.status != "success" || data == null) {
                throw IllegalStateException(resp?.message ?: "服务器没有可恢复的记录")
            }
            data.getAsJsonObject("timer")?.let { timer ->
                ctx.getSharedPreferences("timer", Context.MODE_PRIVATE).edit()
                    .putLong("todayStayTime", timer.get("todayStayTime")?.asLong ?: 0L)
                    .putLong("totalStayTime", timer.get("totalStayTime")?.asLong ?: 0L)
                    .putString("day", timer.get("day")?.asString ?: "")
                    .apply()
            }
            data.getAsJsonObject("usage")?.let { usage ->
                val ed = ctx.getSharedPreferences("usage", Context.MODE_PRIVATE).edit()
                usage.entrySet().forEach { (module, ms) -> ed.putLong(module, ms.asLong) }
                ed.apply()
            }
            data.get("phoneticProgress")?.takeIf { !it.isJsonNull }?.let { progress ->
                ctx.getSharedPreferences("phonetic_progress", Context.MODE_PRIVATE).edit()
                    .putString("progress", progress.asString).apply()
            }
            data.getAsJsonArray("collocationStats")?.let { array ->
                val type = object : TypeToken<List<CollocationStat>>() {}.type
                val stats: List<CollocationStat> = Gson().fromJson(array, type)
                WordDatabase.getInstance(ctx)!!.collocationDao.saveStats(stats)
            }
            withContext(Dispatchers.Main) {
                Toast.makeText(ctx, "学习记录已恢复", Toast.LENGTH_SHORT).show()
                // The page may have gone while the request ran; the stores are restored anyway.
                if (fragment.isAdded && fragment.view != null) {
                    fragment.startRestoreCooldown()
                    val vm = ViewModelProvider(fragment.requireActivity(), SavedStateViewModelFactory(
                        MyApplication.instance, fragment.requireActivity())
                    ).get(abcViewMode::class.java)
                    vm.getStudyTimeStats(userId, StudyTimeUpdater(fragment))
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { RestoreFailureCoroutine(fragment, e).run() }
        }
    }
}
