/*
 * The dialog for changing the nickname, opened from the account page with the current nickname. A
 * blank name is refused with a toast and the dialog stays open; otherwise the name is saved on the
 * server, then in the "Login" preferences, and the account page's tv_nickname shows it.
 */
package com.example.abcgrammar.activity

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.network.BaseResponse
import com.example.abcgrammar.activity.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NicknameEditFragment : DialogFragment() {

    private lateinit var etNickname: EditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        etNickname = EditText(requireContext()).apply {
            setSingleLine()
            hint = "请输入昵称"
            setText(arguments?.getString("nickname") ?: "")
        }
        // The save button gets its own listener in onStart, so a refused name does not close the
        // dialog.
        return AlertDialog.Builder(requireContext())
            .setTitle("修改昵称")
            .setView(etNickname)
            .setPositiveButton("保存", null)
            .setNegativeButton("取消", null)
            .create()
    }

    override fun onStart() {
        super.onStart()
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { onSaveClick() }
    }

    private fun onSaveClick() {
        val name = etNickname.text.toString().trim()
        if (name.isBlank()) {
            Toast.makeText(context, "昵称不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        val ctx = requireContext().applicationContext
        val activity = requireActivity()
        lifecycleScope.launch {
            val resp: BaseResponse? = try {
                withContext(Dispatchers.IO) {
                    RetrofitClient.getApiService().updateNickname(name).execute().body()
                }
            } catch (e: Exception) {
                null
            }
            if (resp?.status == "success") {
                ctx.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("nickname", name).apply()
                activity.findViewById<TextView>(R.id.tv_nickname)?.text = name
                Toast.makeText(ctx, "昵称已修改", Toast.LENGTH_SHORT).show()
                dismiss()
            } else {
                Toast.makeText(ctx, "修改失败: ${resp?.message ?: "网络异常，请稍后重试"}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        /** Opens the dialog holding nickname as the starting text. */
        fun show(fm: FragmentManager, nickname: String) {
            NicknameEditFragment().apply {
                arguments = Bundle().apply { putString("nickname", nickname) }
            }.show(fm, "NicknameEditFragment")
        }
    }
}
