/*
 * Stand-in for the class the data-binding compiler generates from res/layout/activity_login.xml
 * (the compiler is not served here): the login page's bound views, found by their ids.
 */
package com.example.abcgrammar.databinding

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.example.abcgrammar.R

class ActivityLoginBinding(root: View) : ViewDataBinding(root) {
    val etLoginAccount: EditText = root.findViewById(R.id.et_login_account)
    val etLoginPassword: EditText = root.findViewById(R.id.et_login_password)
    val cbAgree: CheckBox = root.findViewById(R.id.cb_agree)
    val tvLoginAgreement: TextView = root.findViewById(R.id.tv_login_agreement)
    val tvLoginPrivacy: TextView = root.findViewById(R.id.tv_login_privacy)
    val btLogin: Button = root.findViewById(R.id.bt_login)
    val tvToRegister: TextView = root.findViewById(R.id.tv_to_register)
    val tvForgetPassword: TextView = root.findViewById(R.id.tv_forget_password)
}
