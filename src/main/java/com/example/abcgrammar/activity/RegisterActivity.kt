/*
 * Registration page, opened from the login page with the typed account. It sends the account and
 * the password (hashed like the login page does) to the server; on success it saves the account as
 * the login page's "user" and opens LoginActivity with it and the hashed password, so one tap on
 * login signs in, and closes itself.
 */
package com.example.abcgrammar.activity

import android.content.Intent
import android.os.Bundle
import android.util.Base64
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

/** The password as the server stores and checks it: Base64 (NO_WRAP) of its MD5, as LoginActivity sends it. */
internal fun hashPassword(password: String): String = Base64.encodeToString(
    java.security.MessageDigest.getInstance("MD5").digest(password.toByteArray()),
    Base64.NO_WRAP
)

class RegisterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        intent.getStringExtra("account")?.let {
            findViewById<EditText>(R.id.et_register_account).setText(it)
        }
        findViewById<Button>(R.id.bt_register).setOnClickListener { onRegisterClick() }
    }

    private fun onRegisterClick() {
        val account = findViewById<EditText>(R.id.et_register_account).text.toString().trim()
        val password = findViewById<EditText>(R.id.et_register_password).text.toString()
        if (account.isBlank()) {
            Toast.makeText(this, "请输入手机号/邮箱", Toast.LENGTH_SHORT).show()
            return
        }
        if (password.isBlank()) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
            return
        }
        val sendPassword = hashPassword(password)

        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    RetrofitClient.getApiService().register(account, sendPassword).execute().body()
                }
                if (response != null && response.status == "success") {
                    Toast.makeText(this@RegisterActivity, "注册成功", Toast.LENGTH_SHORT).show()
                    getSharedPreferences("Login", MODE_PRIVATE).edit().putString("user", account).apply()
                    val intent = Intent(this@RegisterActivity, LoginActivity::class.java)
                    intent.putExtra("account", account)
                    intent.putExtra("password", sendPassword)
                    startActivity(intent)
                    finish()
                } else {
                    Toast.makeText(this@RegisterActivity, response?.message ?: "注册失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@RegisterActivity, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
