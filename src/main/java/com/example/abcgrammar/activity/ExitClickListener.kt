/*
 * The account page's log-out button: forgets the saved login (token and userId) and opens
 * LoginActivity in a new task, so no page of the logged-in app stays behind it.
 */
package com.example.abcgrammar.activity

import android.content.Context
import android.content.Intent
import android.view.View

internal class ExitClickListener(private val fragment: AccountFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        val ctx = fragment.requireContext()
        ctx.getSharedPreferences("Login", Context.MODE_PRIVATE).edit()
            .remove("token").remove("userId").apply()
        val intent = Intent(ctx, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        fragment.startActivity(intent)
    }
}
