/*
 * The account page's export button: collects the example sentences of every collocation the user
 * has practised, with each "___" filled by its missing word, and hands them to the system share
 * sheet as text. With nothing practised yet a toast says so.
 */
package com.example.abcgrammar.activity

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.example.abcgrammar.activity.db.WordDatabase
import com.example.abcgrammar.activity.network.SentenceVO
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ExportSentenceClickListener(private val fragment: AccountFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        val ctx = fragment.requireContext()
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val sentences = withContext(Dispatchers.IO) {
                val type = object : TypeToken<List<SentenceVO>>() {}.type
                WordDatabase.getInstance(ctx)!!.collocationCacheDao().getPracticed().flatMap { cache ->
                    val list: List<SentenceVO>? = try { Gson().fromJson(cache.sentences, type) } catch (e: Exception) { null }
                    list.orEmpty().map { fillBlanks(it) }.filter { it.isNotBlank() }
                }
            }
            if (sentences.isEmpty()) {
                Toast.makeText(ctx, "还没有练习过的搭配，暂无例句可导出", Toast.LENGTH_SHORT).show()
                return@launch
            }
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "搭配例句")
                putExtra(Intent.EXTRA_TEXT, sentences.joinToString("\n"))
            }
            fragment.startActivity(Intent.createChooser(send, "导出例句"))
        }
    }

    /**
     * Puts the missing words into the blanks in order: "I ___ ___ early." with ["get", "up"] gives
     * "I get up early.". A blank without a word stays "___".
     */
    private fun fillBlanks(sentence: SentenceVO): String {
        val parts = (sentence.text ?: "").split("___")
        val sb = StringBuilder(parts[0])
        for (i in 1 until parts.size) {
            sb.append(sentence.missing?.getOrNull(i - 1) ?: "___").append(parts[i])
        }
        return sb.toString()
    }
}
