/*
 * The account page's delete-account button: after a confirmation the server deletes the account;
 * the "Login" preferences are then cleared and LoginActivity opens in a new task. A refusal or a
 * network error shows a toast and leaves everything as it was.
 */
package com.example.abcgrammar.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.example.abcgrammar.activity.network.BaseResponse
import com.example.abcgrammar.activity.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DeleteAccountClickListener(private val fragment: AccountFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        AlertDialog.Builder(fragment.requireContext())
            .setTitle("注销账号")
            .setMessage("注销后账号和云端学习记录将被删除且无法恢复，确定注销吗？")
            .setPositiveButton("确定注销") { _, _ -> deleteAccount() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun deleteAccount() {
        fragment.lifecycleScope.launch {
            val resp: BaseResponse? = try {
                withContext(Dispatchers.IO) {
                    RetrofitClient.getApiService().deleteAccount().execute().body()
                }
            } catch (e: Exception) {
                null
            }
            val ctx = fragment.context ?: return@launch
            if (resp?.status == "success") {
                ctx.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().clear().apply()
                Toast.makeText(ctx, "账号已注销", Toast.LENGTH_SHORT).show()
                val intent = Intent(ctx, LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                fragment.startActivity(intent)
            } else {
                Toast.makeText(ctx, "注销失败: ${resp?.message ?: "网络异常，请稍后重试"}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
