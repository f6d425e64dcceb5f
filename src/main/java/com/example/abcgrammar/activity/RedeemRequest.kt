/*
 * Sends a redeem code to the server's redeem call (blocking; callers run it on Dispatchers.IO).
 */
package com.example.abcgrammar.activity

import com.example.abcgrammar.activity.network.RedeemResponse
import com.example.abcgrammar.activity.network.RetrofitClient
import java.io.IOException

/** Returns the server's answer, or throws when the call fails or has no body. */
fun redeemRequest(code: String): RedeemResponse =
    RetrofitClient.getApiService().redeem(code).execute().body() ?: throw IOException("兑换请求无响应")
