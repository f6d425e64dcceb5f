/*
 * Shows the comments of one collocation outside the main navigation (opened from the collocation
 * quiz). The collocation is looked up in the local cache by the key passed in
 * EXTRA_COLLOCATION_KEY, and a CommentFragment for it (target type 2) fills the screen. An unknown
 * key gives the fragment no target, and it reports "参数错误".
 */
package com.example.abcgrammar.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.db.WordDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CommentActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_COLLOCATION_KEY = "collocation_key"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val key = intent.getStringExtra(EXTRA_COLLOCATION_KEY) ?: ""
        lifecycleScope.launch {
            val cache = withContext(Dispatchers.IO) {
                WordDatabase.getInstance(this@CommentActivity)!!.collocationCacheDao().getByKey(key)
            }
            val fragment = CommentFragment().apply {
                arguments = Bundle().apply {
                    putInt("targetType", 2)
                    putInt("targetId", cache?.id ?: -1)
                    putString("title", cache?.prototype ?: "")
                }
            }
            // replace rather than add, so a fragment restored after recreation is not doubled.
            supportFragmentManager.beginTransaction().replace(R.id.fl_comment_container, fragment).commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
