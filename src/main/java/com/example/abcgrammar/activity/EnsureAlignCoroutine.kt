/*
 * Fetches the word list for bookId on the IO dispatcher and copies the US/UK phonetics of the
 * first item whose targetId equals the word's id into the cached word. It then saves the word and
 * redraws the card if the card still shows that word. Any exception is swallowed, so a failure
 * leaves the word untouched or only partly updated.
 */
package com.example.abcgrammar.activity

import android.widget.TextView
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.db.CacheWord
import com.example.abcgrammar.activity.db.WordDatabase
import com.example.abcgrammar.activity.network.RetrofitClient
import com.example.abcgrammar.activity.network.WordVO
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 用后台单词列表对齐词卡的 us/uk 音标：找到 targetId 等于该词 id 的条目，把其音标写入 word（缺失时写空串）。
 * 若当前页仍显示该词，则刷新单词与音标显示。
 */
internal suspend fun ensureAlignCoroutine(
    word: CacheWord, fragment: WordCardViewFragment, bookId: Int
) {
    try {
        val resp = withContext(Dispatchers.IO) {
            RetrofitClient.getApiService().getWordsByBook(bookId).execute().body()
        }
        // A null body or any status other than "success" ends the call before the word changes.
        val validResp = resp ?: return
        if (validResp.status != "success") return

        val gson = Gson()
        // items goes out to JSON and back in with a TypeToken to get a typed List<WordVO>. If the
        // shape does not match, Gson throws and the catch below absorbs it.
        val json = gson.toJson(validResp.items)
        val type = object : TypeToken<List<WordVO>>() {}.type
        val list: List<WordVO> = gson.fromJson(json, type)
        val vo = list.firstOrNull { it.targetId == word.id } ?: return

        // Missing phonetics become empty strings, so the word is still changed and saved.
        word.usPhonetic = vo.usPhonetic ?: ""
        word.ukPhonetic = vo.ukPhonetic ?: ""

        withContext(Dispatchers.IO) {
            WordDatabase.getInstance(fragment.requireContext())!!.cacheWordDao().update(word)
        }

        // 当前页仍显示该词时刷新显示
        val current = fragment.currentWord
        // The fragment may have moved to another word or lost its view during the network and
        // database calls. The id and view checks keep the redraw on the right card.
        if (current != null && current.id == word.id && fragment.view != null) {
            val tvWord = fragment.requireView().findViewById<TextView>(R.id.tv_word)
            tvWord.text = fragment.buildColoredWord(word.text, fragment.getIpaText(word))
            val tvPT = fragment.requireView().findViewById<TextView>(R.id.tv_PT)
            tvPT.text = fragment.buildPhoneticSpan(word)
        }
    } catch (_: Exception) {
        // ignore
    }
}
