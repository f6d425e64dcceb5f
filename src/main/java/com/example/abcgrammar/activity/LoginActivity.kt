/*
 * Runs the login screen. onCreate builds the binding and wires the agreement, privacy, login,
 * register and forgot-password taps. It then prefills the account from the cached "user"
 * preference, or from the "account" extra if that preference is empty, and the password from the
 * "password" extra. The passwordPrefilled flag is shared by three steps: the prefill sets it, any
 * later edit clears it, and onLoginClick reads it to decide whether to hash. onLoginClick checks
 * its inputs in a fixed order and then hands the account and the password to send to loginRequest
 * on a main-thread coroutine.
 */
package com.example.abcgrammar.activity

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.network.RetrofitClient
import com.example.abcgrammar.databinding.ActivityLoginBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// ============================================================
// LoginActivity.kt  —  登录页
// ============================================================
//
// 【菜鸟先读这里：这个页面在做什么】
//
// 1. 读取 SharedPreferences 里缓存的账号（以及 Intent 传来的账号密码），自动填入输入框
// 2. 用户勾选「已阅读并同意《用户协议》《隐私协议》」
// 3. 输入账号和密码，点「登录」→ 发请求到后端验证
//
// 【密码处理规则】
// - 密码在发送之前做 MD5 + Base64 处理
// - 用户亲手输入的密码：输入框里的是明文，需要在本地哈希
// - 由 Intent 预填充的密码：视为已经哈希过，直接发送
// ============================================================

class LoginActivity : AppCompatActivity() {

    companion object {
        const val NO_FLAG = 0
    }


    /**
     * Every access goes through safe calls. It stays null until onCreate assigns it.
     */
    private var binding : ActivityLoginBinding? = null  // 登录页的视图绑定对象，用来访问页面上的控件

    // ── passwordPrefilled ─────────────────────────────────────
    // 标记密码框里的内容是不是程序从 Intent 自动填进来的
    //
    // 为什么需要这个？
    // - 自动填充的密码视为已经哈希过的值，不是明文
    // - 如果再哈希一次，就变成"哈希的哈希"
    // - 所以用这个标记告诉"onLoginClick 里直接用，不要再哈希了"
    // ──────────────────────────────────────────────────────────
    private var passwordPrefilled = false

    /** 跳转到「忘记密码」页面 */
    private fun onForgetPasswordClick(view: View) {
        // 把已输入的账号也带过去
        val intent = Intent(this, ForgetPasswordActivity::class.java)
        // Uses the same "account" key that this activity reads from its own Intent in onCreate.
        intent.putExtra("account", binding?.etLoginAccount?.text.toString())
        // Unlike onRegisterClick, the login page is not finished here, so pressing back returns to
        // it.
        startActivity(intent)
    }
    
    /**
     * Each check that fails shows a toast and returns. The checks run in this order: agreement
     * box, non-blank account, non-blank password, network. Only when all of them pass is the
     * password prepared and the request launched.
     */
    private fun onLoginClick(view: View) {
        // 先检查是否同意协议
        val agreed = binding?.cbAgree?.isChecked == true
        if (!agreed) {
            Toast.makeText(this, "请先阅读并同意《用户协议》和《隐私协议》", Toast.LENGTH_SHORT).show()
            return
        }
        binding?.etLoginPassword?.clearFocus()
        // The account is trimmed but the password is not, so leading or trailing spaces stay part
        // of the password and of its hash.
        val account  = binding?.etLoginAccount?.text?.toString()?.trim() ?: ""
        val password = binding?.etLoginPassword?.text?.toString() ?: ""
        if (account.isBlank()) {
            Toast.makeText(this, "请输入手机号/邮箱", Toast.LENGTH_SHORT).show()
            return
        }
        if (password.isBlank()) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
            return
        }

        // 检查有无网络
        if (!RetrofitClient.isNetworkAvailable(this)) {
            Toast.makeText(this, "无网络连接，请检查网络", Toast.LENGTH_SHORT).show()
            return
        }

        // 非预填充（用户亲手输入的明文）时，在发请求前本地哈希
        // 预填充时内容视为已哈希，直接发送
        val sendPassword = if (passwordPrefilled) password
            else Base64.encodeToString(
                java.security.MessageDigest.getInstance("MD5").digest(password.toByteArray()),
                Base64.NO_WRAP
            )

        // A typed password arrives as the MD5 digest of its UTF-8 bytes, Base64-encoded with
        // NO_WRAP. The 16 digest bytes always give 24 characters ending in "==" with no newline. A
        // prefilled password is sent exactly as it sits in the field.
        CoroutineScope(Dispatchers.Main).launch {
            loginRequest(this@LoginActivity, account, sendPassword)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // 1. 获取传过来的 Intent 数据
        val name = intent.getStringExtra("account")
        val password = intent.getStringExtra("password")
        // Returns the binding that every later step reads through. Until this line, binding is
        // null and all the safe calls above would do nothing.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_login)

        // 协议文字点击跳转
        binding?.tvLoginAgreement?.setOnClickListener(AgreementClickListener(this))
        binding?.tvLoginPrivacy?.setOnClickListener(PrivacyClickListener(this))

        // 登录按钮点击
        binding?.btLogin?.setOnClickListener { onLoginClick(it) }

        // 跳转注册页
        binding?.tvToRegister?.setOnClickListener { onRegisterClick(it) }

        // 跳转忘记密码页
        binding?.tvForgetPassword?.setOnClickListener { onForgetPasswordClick(it) }

        // The same "Login" preferences file is written by the VIP redeem code in
        // RedeemCodeCoroutine.kt.
        val loginSp = getSharedPreferences("Login", MODE_PRIVATE)

        // 3. 检查 SharedPreferences 里有没有用户信息
        //    优先使用 SP 里存的账号；SP 为空时 fallback 到 Intent 传来的账号
        val user: String = loginSp.getString("user", "").toString()
        if (user.isBlank()) {
            // SP 里没有，使用上面 Intent 传过来的账号
            if (name != null && name.isNotBlank()) {
                binding?.etLoginAccount?.setText(name)
                // On this branch, a password extra is only used when an account extra is also
                // present.
                if (password != null && password.isNotBlank()) {
                    binding?.etLoginPassword?.setText(password)
                    passwordPrefilled = true
                }
            }
        } else {
            // SP 里有缓存，直接填入
            binding?.etLoginAccount?.setText(user)
            // Intent 带了密码时，一并填入
            if (password != null && password.isNotBlank()) {
                // The password from the Intent is paired with the cached account, even though it
                // did not come from the preferences.
                binding?.etLoginPassword?.setText(password)
                passwordPrefilled = true
            }
        }

        // 密码框文字变化时，标记为"手动输入"，下次登录时重新哈希
        binding?.etLoginPassword?.addTextChangedListener(object : android.text.TextWatcher {
            // The watcher is attached only after the prefill above, so those setText calls do not
            // fire it. Attached earlier, it would clear the flag and a prefilled password would be
            // hashed a second time.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                passwordPrefilled = false
            }
        })

    }
    private fun onRegisterClick(view: View) {
        // 点击「立即注册」，跳转到注册页，同时把当前输入的账号带过去
        val intent = Intent(this, RegisterActivity::class.java)
        intent.putExtra("account", binding?.etLoginAccount?.text.toString())
        startActivity(intent)
        finish()  // 结束登录页，从注册页按返回键不会再回到登录页
    }

}
