/*
 * The grammar tab's home: the server's grammar topics as a list. Tapping a topic opens its detail
 * page with the arguments grammarId and grammarTitle (the same ones MainActivity saves and
 * restores).
 */
package com.example.abcgrammar.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.network.GrammarVO
import com.example.abcgrammar.activity.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GrammarFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_grammar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This runs each time the view is made, so coming back from a detail page loads the list
        // again. execute() blocks, which is why it runs on Dispatchers.IO.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    RetrofitClient.getApiService().getGrammarTopics().execute().body()
                }
                // A success with no items shows an empty list rather than the failure toast. Any
                // other status, or a null body, shows the toast.
                if (resp != null && resp.status == "success") {
                    showTopics(resp.items ?: emptyList())
                } else {
                    Toast.makeText(requireContext(), "获取语法列表失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Network and parsing errors land here. Once the fragment is detached, context is
                // null and no toast is shown.
                context?.let { Toast.makeText(it, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun showTopics(items: List<GrammarVO>) {
        val list = requireView().findViewById<LinearLayout>(R.id.ll_grammar_list)
        // Clearing the list first keeps rows from doubling if showTopics runs again on the same
        // view.
        list.removeAllViews()
        // Padding is given in dp and turned into pixels: at density 2.0, 12dp becomes 24px and
        // 14dp becomes 28px.
        val dp = resources.displayMetrics.density
        for (vo in items) {
            val tv = TextView(requireContext())
            tv.text = vo.title ?: ""
            tv.textSize = 17f
            tv.setPadding((12 * dp).toInt(), (14 * dp).toInt(), (12 * dp).toInt(), (14 * dp).toInt())
            // Each listener captures its own vo, so a tap sends that topic's id and title. A null
            // title is sent as "", the same as the row text.
            tv.setOnClickListener {
                val args = Bundle().apply {
                    putInt("grammarId", vo.id)
                    putString("grammarTitle", vo.title ?: "")
                }
                findNavController().navigate(R.id.grammarDetailFragment, args)
            }
            list.addView(tv)
        }
    }
}
