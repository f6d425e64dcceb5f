/*
 * One grammar topic: its title from the argument grammarTitle and its content fetched from the
 * server by the argument grammarId.
 */
package com.example.abcgrammar.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each time the view is made, this page reads both arguments and fetches the content again.
 */
class GrammarDetailFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_grammar_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no arguments, or no grammarId, the id is -1, and -1 is still sent to getGrammar;
        // the server's answer then decides between the content and the failure toast.
        val grammarId = arguments?.getInt("grammarId", -1) ?: -1
        requireView().findViewById<TextView>(R.id.tv_grammar_title).text = arguments?.getString("grammarTitle") ?: ""

        // The request is tied to the view's lifecycle, so it is cancelled when the view is
        // destroyed. The blocking execute() runs on Dispatchers.IO, and its result is handled back
        // on the main thread.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    RetrofitClient.getApiService().getGrammar(grammarId).execute().body()
                }
                // The content is shown only when the status is "success" and data is non-null. A
                // null content field shows as empty text, not as a failure.
                if (resp != null && resp.status == "success" && resp.data != null) {
                    requireView().findViewById<TextView>(R.id.tv_grammar_content).text = resp.data.content ?: ""
                } else {
                    Toast.makeText(requireContext(), "获取语法内容失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                context?.let { Toast.makeText(it, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
