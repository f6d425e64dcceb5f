/*
 * The study-time rank list opened from the account page: loads the server's rank list and shows one
 * row per user with the position, nickname and total study time. The logged-in user's own row is
 * marked with "（我）" and a highlight.
 */
package com.example.abcgrammar.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.network.RankResponse
import com.example.abcgrammar.activity.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RankFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rank, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // userId is -1 when none was saved at login, so no row is marked as the user's own unless
        // an item also carries userId -1.
        val myId = requireContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getInt("userId", -1)
        viewLifecycleOwner.lifecycleScope.launch {
            // Any exception becomes null, so a network error and a refused request end in the same
            // toast below.
            val resp: RankResponse? = try {
                withContext(Dispatchers.IO) {
                    RetrofitClient.getApiService().getRankList().execute().body()
                }
            } catch (e: Exception) {
                null
            }
            // A null resp also fails this test, so resp is non-null from here on.
            if (resp?.status != "success") {
                Toast.makeText(context, "获取排行榜失败，请稍后重试", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The view is looked up only after the request returns; the scope is cancelled with
            // the view, so the view still exists at this point.
            val list = requireView().findViewById<LinearLayout>(R.id.ll_rank_list)
            val items = resp.items.orEmpty()
            if (items.isEmpty()) {
                // The padding here and in the rows is in raw pixels, not dp.
                list.addView(TextView(requireContext()).apply { text = "暂无排行数据"; setPadding(24, 24, 24, 24) })
                return@launch
            }
            // Rows keep the server's order, and the shown position is index + 1, so the first item
            // reads "1.".
            items.forEachIndexed { index, item ->
                val own = item.userId == myId
                list.addView(TextView(requireContext()).apply {
                    // For the user's own first item with a null nickname, this reads "1. 用户（我）",
                    // then four spaces, then formatStudyTime(totalSeconds).
                    text = "${index + 1}. ${item.nickname ?: "用户"}${if (own) "（我）" else ""}    ${formatStudyTime(item.totalSeconds)}"
                    textSize = 16f
                    setPadding(24, 24, 24, 24)
                    // Only the user's own row gets bold text and the #FFF3C4 background; the other
                    // rows keep the defaults.
                    if (own) {
                        setTypeface(null, Typeface.BOLD)
                        setBackgroundColor(Color.parseColor("#FFF3C4"))
                    }
                })
            }
        }
    }
}
