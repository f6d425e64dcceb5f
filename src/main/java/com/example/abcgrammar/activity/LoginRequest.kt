/*
 * Sends the login page's account and (already hashed) password to the server. On success it saves
 * the user's login in the "Login" preferences, opens MainActivity with the account and closes the
 * login page; otherwise it shows the server's message, or a network error, in a toast.
 */
package com.example.abcgrammar.activity

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.example.abcgrammar.activity.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loginRequest(activity: LoginActivity, account: String, password: String) {
    try {
        val response = withContext(Dispatchers.IO) {
            RetrofitClient.getApiService().login(account, password).execute().body()
        }
        val data = response?.data
        if (response != null && response.status == "success" && data != null) {
            activity.getSharedPreferences("Login", Context.MODE_PRIVATE).edit()
                .putString("user", account)
                .putInt("userId", data.userId)
                .putString("token", data.token)
                .putString("nickname", data.nickname)
                .putString("avatar", data.avatar)
                .putString("vipSource", data.vipSource)
                .putString("vipExpireTime", data.vipExpireTime)
                .apply()
            val intent = Intent(activity, MainActivity::class.java)
            intent.putExtra("account", account)
            activity.startActivity(intent)
            activity.finish()
        } else {
            Toast.makeText(activity, response?.message ?: "登录失败", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(activity, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show()
    }
}
