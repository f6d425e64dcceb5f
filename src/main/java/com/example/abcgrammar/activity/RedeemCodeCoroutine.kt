/*
 * Redeems a VIP code for VipFragment. redeemRequest runs on the IO dispatcher; a thrown exception
 * and a null reply both lead to the same network-error toast. A reply with status "success" and
 * VIP data stores the expiry time (when given) and "redeem" as the VIP source in the "Login"
 * preferences, clears the code field and calls loadInfo. Any other reply shows the server's error
 * message or a default. The finally block re-enables and relabels the BT_redeem button on every
 * path.
 */
package com.example.abcgrammar.activity

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.network.RedeemResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun redeemCodeCoroutine(fragment: VipFragment, code: String) {
    try {
        // 发送到后台请求
        val data: RedeemResponse? = try {
            withContext(Dispatchers.IO) {
                redeemRequest(code)
            }
        } catch (e: Exception) {
            null
        }

        if (data == null) {
            Toast.makeText(fragment.context, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show()
        } else {
            try {
                // 数据开始处理
                val dataObj = data.data
                // All three conditions must hold. For example, status "success" with isVip false
                // counts as a failure and shows errorMessage or the default text.
                if (data.status == "success" && dataObj != null && dataObj.isVip) {
                    // 如果请求成功并且是vip的话，写入用户本地信息
                    dataObj.expireTime?.let { expireTime ->
                        fragment.requireContext()
                            .getSharedPreferences("Login", Context.MODE_PRIVATE)
                            .edit()
                            .putString("vipExpireTime", expireTime)
                            .apply()
                    }
                    // vipSource is written even when expireTime is null, in a separate edit from
                    // the expiry.
                    fragment.requireContext()
                        .getSharedPreferences("Login", Context.MODE_PRIVATE)
                        .edit()
                        .putString("vipSource", "redeem")
                        .apply()

                    val message = dataObj.message ?: "兑换成功"
                    Toast.makeText(fragment.context, message, Toast.LENGTH_LONG).show()
                    val etCardCode = fragment.requireView().findViewById<EditText>(R.id.et_card_code)
                    etCardCode.setText("")
                    // loadInfo runs after apply, which updates the in-memory preferences at once
                    // and only queues the disk write, so it already sees the new values.
                    fragment.loadInfo()
                } else {
                    // 兑换失败
                    val errorMessage = dataObj?.errorMessage ?: "兑换失败，请核对兑换码"
                    Toast.makeText(fragment.context, errorMessage, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Any exception while handling the reply, such as requireView throwing after the
                // page was left, ends in this same network-error toast.
                Toast.makeText(fragment.context, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show()
            }
        }
    } finally {
        // The page may have been left while the request ran; then there is no button to reset.
        val btn = fragment.view?.findViewById<Button>(R.id.BT_redeem)
        btn?.isEnabled = true
        btn?.text = "立即兑换"
    }
}
