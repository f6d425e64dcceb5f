/*
 * The word card: loads one cached word (argument "wordId", with its book in "bookId") from the
 * local database and shows the word with its main pronunciation and its US and UK phonetics. A word
 * whose phonetics were never filled in is aligned against the server's word list first
 * (ensureAlignCoroutine). The comment entry shows the word's comment count and opens its comments.
 */
package com.example.abcgrammar.activity

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.db.CacheWord
import com.example.abcgrammar.activity.db.WordDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The card is filled once per view: onViewCreated reads the word from the database off the main
 * thread, then sets both text views and starts the align and comment-count work for that word.
 */
class WordCardViewFragment : Fragment() {

    /** 当前卡片显示的单词；加载完成前为 null。ensureAlignCoroutine 用它判断是否还在显示同一个词。 */
    var currentWord: CacheWord? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_word_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing argument gives -1, which getById looks up like any other id; when no row
        // matches, the card only shows the "单词不存在" toast and its texts stay empty.
        val wordId = arguments?.getInt("wordId", -1) ?: -1
        val bookId = arguments?.getInt("bookId", -1) ?: -1

        // The listener is set before the word has loaded, so a tap during loading does nothing
        // through the null check on currentWord.
        requireView().findViewById<TextView>(R.id.tv_comment_entry).setOnClickListener {
            val word = currentWord ?: return@setOnClickListener
            val args = Bundle().apply {
                // Comments on the word card are filed under target type 1, with the cached word's
                // id as targetId and its text as the page title.
                putInt("targetType", 1)
                putInt("targetId", word.id)
                putString("title", word.text)
            }
            findNavController().navigate(R.id.commentFragment, args)
        }

        // The coroutine is tied to the view's lifecycle and is cancelled when the view is
        // destroyed, so requireView further down runs only while the view exists.
        viewLifecycleOwner.lifecycleScope.launch {
            val word = withContext(Dispatchers.IO) {
                WordDatabase.getInstance(requireContext())!!.cacheWordDao().getById(wordId)
            }
            if (word == null) {
                Toast.makeText(requireContext(), "单词不存在", Toast.LENGTH_SHORT).show()
                return@launch
            }
            currentWord = word
            // The title uses getIpaText's fallback: usPhonetic "" and ukPhonetic "ˈæpəl" show
            // "apple  /ˈæpəl/" in the US-first slot.
            requireView().findViewById<TextView>(R.id.tv_word).text = buildColoredWord(word.text, getIpaText(word))
            requireView().findViewById<TextView>(R.id.tv_PT).text = buildPhoneticSpan(word)
            // null 表示从未对齐过（对齐后缺失的音标记为空串）
            if (word.usPhonetic == null || word.ukPhonetic == null) {
                // An empty string counts as already aligned here, so a word whose US and UK
                // phonetics are both "" is not aligned again.
                ensureAlignCoroutine(word, this@WordCardViewFragment, bookId)
            }
            // The count is fetched for every loaded word, whether or not alignment was started.
            fetchCommentCountCoroutine(word.id)
        }
    }

    /** 单词的主读音：优先美音，没有再用英音，都没有为空串。 */
    fun getIpaText(word: CacheWord): String {
        // takeIf turns a blank value into null so the elvis chain moves on; US "  " with UK null
        // gives "".
        return word.usPhonetic?.takeIf { it.isNotBlank() } ?: word.ukPhonetic?.takeIf { it.isNotBlank() } ?: ""
    }

    /**
     * 单词用深色显示，有读音时在后面跟上灰色小号的 /读音/，如 "apple  /ˈæpəl/"；
     * 读音为空时只显示单词。
     */
    fun buildColoredWord(text: String, ipa: String): CharSequence {
        val sb = SpannableStringBuilder(text)
        sb.setSpan(ForegroundColorSpan(Color.parseColor("#1F2430")), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (ipa.isNotEmpty()) {
            // start marks where the pronunciation begins, so the grey colour and the 0.6 size
            // cover only "  /ipa/" and the word keeps its full size.
            val start = sb.length
            sb.append("  /").append(ipa).append("/")
            sb.setSpan(ForegroundColorSpan(Color.parseColor("#999999")), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(RelativeSizeSpan(0.6f), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return sb
    }

    /** 美/英两种音标："美 /…/   英 /…/"，标签为蓝色；缺失的一种显示 "—"。 */
    fun buildPhoneticSpan(word: CacheWord): CharSequence {
        val sb = SpannableStringBuilder()
        for ((label, value) in listOf("美" to word.usPhonetic, "英" to word.ukPhonetic)) {
            // The builder is empty on the first pass, so the three-space gap only goes between the
            // US and the UK entries.
            if (sb.isNotEmpty()) sb.append("   ")
            val start = sb.length
            sb.append(label)
            sb.setSpan(ForegroundColorSpan(Color.parseColor("#4A90D9")), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Blank counts as missing like null: US "" and UK "ɑː" give "美 —   英 /ɑː/".
            sb.append(" ").append(if (value.isNullOrBlank()) "—" else "/$value/")
        }
        return sb
    }
}
