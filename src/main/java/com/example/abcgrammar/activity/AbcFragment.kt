/*
 * The word tab's home page and the navigation graph's start: two entries, one to phonetic
 * learning and one to collocation learning (book 1, target 1).
 */
package com.example.abcgrammar.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.example.abcgrammar.R

class AbcFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_abc, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 音标学习
        requireView().findViewById<LinearLayout>(R.id.ll_abc_phonetic).setOnClickListener {
            findNavController().navigate(R.id.phoneticLearnFragment)
        }
        // 固定搭配：词书与目标都用 1
        requireView().findViewById<LinearLayout>(R.id.ll_abc_collocation).setOnClickListener {
            val args = Bundle().apply {
                putInt("book_picker_value", 1)
                putInt("target_picker_value", 1)
            }
            findNavController().navigate(R.id.collocationLearnFragment, args)
        }
    }
}
