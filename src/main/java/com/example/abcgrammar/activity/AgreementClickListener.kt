/*
 * Opens the server's user agreement page in a browser (login page and account page).
 */
package com.example.abcgrammar.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.example.abcgrammar.activity.network.RetrofitClient

class AgreementClickListener(private val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(RetrofitClient.resolveUrl("page/agreement"))))
    }
}
