/*
 * Password reset page, opened from the login page with the typed account. It sends the account
 * and the new password (hashed like the login page does) to the server; on success it saves the
 * account as the login page's "user", opens LoginActivity with it and closes itself.
 */
package com.example.abcgrammar.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The page keeps no fields; each tap reads the two inputs afresh.
 */
class ForgetPasswordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password)

        // Without an "account" extra, the field starts empty.
        intent.getStringExtra("account")?.let {
            findViewById<EditText>(R.id.et_forget_account).setText(it)
        }
        findViewById<Button>(R.id.bt_reset_password).setOnClickListener { onResetClick() }
    }

    private fun onResetClick() {
        // The account is trimmed but the password is not, so leading or trailing spaces stay part
        // of the new password.
        val account = findViewById<EditText>(R.id.et_forget_account).text.toString().trim()
        val password = findViewById<EditText>(R.id.et_forget_password).text.toString()
        if (account.isBlank()) {
            Toast.makeText(this, "请输入手机号/邮箱", Toast.LENGTH_SHORT).show()
            return
        }
        if (password.isBlank()) {
            Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show()
            return
        }

        // Runs in the activity's lifecycle scope, so the request is cancelled if the page is
        // destroyed while it is waiting.
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    // Only the result of hashPassword is sent, never the typed password.
                    RetrofitClient.getApiService().resetPassword(account, hashPassword(password)).execute().body()
                }
                // A null body, which Retrofit gives for a non-2xx response, is treated as a
                // failure.
                if (response != null && response.status == "success") {
                    Toast.makeText(this@ForgetPasswordActivity, "密码已重置，请重新登录", Toast.LENGTH_SHORT).show()
                    // Saving "user" before opening LoginActivity lets the login page find the
                    // account both in the extra and in the preferences.
                    getSharedPreferences("Login", MODE_PRIVATE).edit().putString("user", account).apply()
                    val intent = Intent(this@ForgetPasswordActivity, LoginActivity::class.java)
                    intent.putExtra("account", account)
                    startActivity(intent)
                    // finish keeps this page out of the back stack once the reset has succeeded.
                    finish()
                } else {
                    Toast.makeText(this@ForgetPasswordActivity, response?.message ?: "重置失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Exceptions from the request, such as an I/O error on execute(), land here; the
                // inputs are kept, so the user can try again.
                Toast.makeText(this@ForgetPasswordActivity, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
