/*
 * Shows the next collocation to learn: its prototype, Chinese hint, context and one example
 * sentence with the blanks filled in, and a button to the quiz for it. On first use of a book the
 * book's collocations are fetched from the server into the local collocation cache. The next
 * collocation is picked as scheduleNextCoroutine picks it: a review due now first, else a new one
 * not yet learned. With none left the page says today's goal is done.
 */
package com.example.abcgrammar.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.db.CollocationCache
import com.example.abcgrammar.activity.db.WordDatabase
import com.example.abcgrammar.activity.network.RetrofitClient
import com.example.abcgrammar.activity.network.SentenceVO
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Besides the view, the only state kept is the two picker values; everything else is read from the
 * local cache and written straight into the views each time.
 */
class CollocationLearnFragment : Fragment() {

    /** 词书编号与学习目标，来自参数 book_picker_value / target_picker_value（缺省 1），原样带给测验页。 */
    private var bookPickerValue = 1
    private var targetPickerValue = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_collocation_learn, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The default 1 applies both when the key is missing and when the fragment has no
        // arguments bundle at all.
        bookPickerValue = arguments?.getInt("book_picker_value", 1) ?: 1
        targetPickerValue = arguments?.getInt("target_picker_value", 1) ?: 1

        // The quiz gets only the book and target values, not the collocation shown here. It picks
        // its own next collocation with the same due-review-first query.
        requireView().findViewById<Button>(R.id.btn_col_learn_quiz).setOnClickListener {
            val args = Bundle().apply {
                putInt("book_picker_value", bookPickerValue)
                putInt("target_picker_value", targetPickerValue)
            }
            findNavController().navigate(R.id.collocationQuizFragment, args)
        }

        // Runs in the view's lifecycle scope, so the work is cancelled with the view, and
        // showCollocation's requireView calls only run while the view exists.
        viewLifecycleOwner.lifecycleScope.launch {
            val dao = WordDatabase.getInstance(requireContext())!!.collocationCacheDao()
            try {
                // 本地没有该词书的搭配时先从后台拉取并写入缓存
                val count = withContext(Dispatchers.IO) { dao.countByBook(bookPickerValue) }
                // The book is fetched only when it has no cached rows at all; a book with any
                // cached rows is never fetched again here.
                if (count == 0) {
                    val resp = withContext(Dispatchers.IO) {
                        // execute() is a blocking call, which is why it runs inside the IO
                        // context.
                        RetrofitClient.getApiService().getCollocations(bookPickerValue).execute().body()
                    }
                    // A failed or empty answer writes nothing, so the count stays 0 and the next
                    // visit tries the fetch again.
                    if (resp != null && resp.status == "success" && resp.items != null) {
                        val gson = Gson()
                        // Null text fields become "" and null sentences become the JSON of an
                        // empty list, so showCollocation can always parse the sentences column.
                        val list = resp.items.map {
                            CollocationCache(
                                id = it.id,
                                key = it.key,
                                bookId = bookPickerValue,
                                prototype = it.prototype ?: "",
                                cnHint = it.cnHint ?: "",
                                contextCat = it.contextCat ?: "",
                                sentences = gson.toJson(it.sentences ?: emptyList<SentenceVO>())
                            )
                        }
                        withContext(Dispatchers.IO) { dao.insertAll(list) }
                    } else {
                        Toast.makeText(requireContext(), "获取固定搭配失败", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Both network and database errors end here. The code then still goes on to pick
                // from the cache, so with an empty cache the page shows the "done" message under
                // the toast.
                context?.let { Toast.makeText(it, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show() }
            }

            // 与 scheduleNextCoroutine 相同：先取到期的复习搭配，没有再取未学的新搭配
            val next = withContext(Dispatchers.IO) {
                // A review counts as due when its time is before the current time in milliseconds.
                // Only when no review is due is a new collocation taken.
                dao.getNextReviewNotLearned(System.currentTimeMillis()) ?: dao.getNextNewNotLearned()
            }
            showCollocation(next)
        }
    }

    /** 显示一条搭配；null 表示今天没有要学的搭配了。 */
    private fun showCollocation(cache: CollocationCache?) {
        // With nothing to learn, the card and the quiz button are hidden, leaving only the done
        // text.
        if (cache == null) {
            requireView().findViewById<LinearLayout>(R.id.ll_col_learn_card).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btn_col_learn_quiz).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_col_learn_done).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_col_learn_done).text = "今日固定搭配目标已完成！"
            return
        }
        requireView().findViewById<TextView>(R.id.tv_col_learn_done).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_col_learn_card).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.btn_col_learn_quiz).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_col_learn_prototype).text = cache.prototype
        requireView().findViewById<TextView>(R.id.tv_col_learn_hint).text = cache.cnHint
        requireView().findViewById<TextView>(R.id.tv_col_learn_context).text = "语境：${cache.contextCat}"
        // Reads back the JSON list written when the cache was filled. Only the first sentence is
        // shown; with an empty list the example text is "".
        val sentences: List<SentenceVO> = Gson().fromJson(cache.sentences, object : TypeToken<List<SentenceVO>>() {}.type)
        requireView().findViewById<TextView>(R.id.tv_col_learn_example).text =
            sentences.firstOrNull()?.let { fillBlanks(it) } ?: ""
    }

    /**
     * 把例句里的每个 "___" 依次换成 missing 中对应的词。
     * 例："She ___ ___ of her sister." 与 ["took", "care"] 得到 "She took care of her sister."；词不够时保留 "___"。
     */
    private fun fillBlanks(sentence: SentenceVO): String {
        // split always returns at least one element, so parts[0] exists. Text without "___" comes
        // back unchanged, and an empty text gives "".
        val parts = (sentence.text ?: "").split("___")
        val words = sentence.missing ?: emptyList()
        val sb = StringBuilder(parts[0])
        for (i in 1 until parts.size) {
            sb.append(words.getOrNull(i - 1) ?: "___").append(parts[i])
        }
        return sb.toString()
    }
}
