/*
 * Word search: the typed prefix is sent to the server (word/search) and the matching words are
 * listed, each with its phonetics. Tapping one stores it as a cached word (its targetId as both id
 * and book) and opens its word card.
 */
package com.example.abcgrammar.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.db.CacheWord
import com.example.abcgrammar.activity.db.WordDatabase
import com.example.abcgrammar.activity.network.RetrofitClient
import com.example.abcgrammar.activity.network.WordVO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each search click replaces the result list; a tapped result is written into cache_word and then
 * opened in WordCardViewFragment through the "wordId" and "bookId" arguments.
 */
class WordSearchFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_word_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Button>(R.id.btn_word_search).setOnClickListener {
            // Trimming makes input of only spaces count as empty, so no request is sent for it.
            val prefix = requireView().findViewById<EditText>(R.id.et_word_search).text.toString().trim()
            if (prefix.isEmpty()) {
                Toast.makeText(requireContext(), "请输入单词", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Every click starts its own request; each response that arrives clears and refills
            // the list, so the one that finishes last is what stays shown.
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val resp = withContext(Dispatchers.IO) {
                        // execute() blocks the calling thread, which is why it runs on
                        // Dispatchers.IO; a reply with an error status has a null body and takes
                        // the "查询失败" branch.
                        RetrofitClient.getApiService().searchWords(prefix).execute().body()
                    }
                    if (resp != null && resp.status == "success") {
                        showResults(resp.items ?: emptyList())
                    } else {
                        Toast.makeText(requireContext(), "查询失败", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // context?.let is used instead of requireContext, so the toast is skipped when
                    // the fragment has no context when the exception arrives.
                    context?.let { Toast.makeText(it, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show() }
                }
            }
        }
    }

    /** 列出查到的单词（没有 targetId 的条目无法建卡，不列出）；没有结果时提示。 */
    private fun showResults(items: List<WordVO>) {
        val list = requireView().findViewById<LinearLayout>(R.id.ll_word_search_results)
        list.removeAllViews()
        // Entries without a targetId or a word are dropped: openWord needs the id as the cached
        // word's primary key, and the card shows the word text.
        val words = items.filter { it.targetId != null && !it.word.isNullOrEmpty() }
        if (words.isEmpty()) {
            Toast.makeText(requireContext(), "没有找到相关单词", Toast.LENGTH_SHORT).show()
            return
        }
        // density converts the 12 dp padding to pixels; at density 2.0 each side gets 24 px.
        val dp = resources.displayMetrics.density
        for (vo in words) {
            val tv = TextView(requireContext())
            // Same choice as the word card's main pronunciation: US first, then UK, with blank
            // counting as missing.
            val phonetic = vo.usPhonetic?.takeIf { it.isNotBlank() } ?: vo.ukPhonetic?.takeIf { it.isNotBlank() }
            tv.text = if (phonetic != null) "${vo.word}  /$phonetic/" else vo.word
            tv.textSize = 17f
            tv.setPadding((12 * dp).toInt(), (12 * dp).toInt(), (12 * dp).toInt(), (12 * dp).toInt())
            tv.setOnClickListener { openWord(vo) }
            list.addView(tv)
        }
    }

    /** 把单词存入本地缓存（id 用 targetId，词书用 bookId），再打开单词卡片。 */
    private fun openWord(vo: WordVO) {
        val id = vo.targetId ?: return
        // A result without a bookId is cached with book 0, and 0 is what the card receives as
        // "bookId".
        val bookId = vo.bookId ?: 0
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // The insert uses REPLACE, so opening a word that is already cached overwrites its
                // row, phonetics included, with the search result's values.
                WordDatabase.getInstance(requireContext())!!.cacheWordDao()
                    .insert(CacheWord(id = id, text = vo.word ?: "", usPhonetic = vo.usPhonetic, ukPhonetic = vo.ukPhonetic, bookId = bookId))
            }
            val args = Bundle().apply {
                putInt("wordId", id)
                putInt("bookId", bookId)
            }
            // Navigation waits for the insert to finish, so the card's getById finds the row.
            findNavController().navigate(R.id.wordCardViewFragment, args)
        }
    }
}
