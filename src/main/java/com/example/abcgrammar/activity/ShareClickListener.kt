/*
 * The account page's share button: opens the system share sheet with the app's name and a line
 * about it.
 */
package com.example.abcgrammar.activity

import android.content.Intent
import android.view.View
import com.example.abcgrammar.R

internal class ShareClickListener(private val fragment: AccountFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        val appName = fragment.getString(R.string.app_name)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, appName)
            putExtra(Intent.EXTRA_TEXT, "我在用「$appName」学英语：音标、单词、语法和固定搭配都能练，一起来学吧！")
        }
        fragment.startActivity(Intent.createChooser(send, "分享给好友"))
    }
}
