/*
 * Drives the account screen. When the activity is created, it fills the nickname, masked phone and
 * avatar from the "Login" preferences and wires every button. Each onStart refreshes the study
 * time through the activity-scoped abcViewMode, along with the VIP button, the avatar and the two
 * 30-minute upload and restore cooldowns. Cooldown deadlines are stored in "Login" as absolute
 * epoch milliseconds, so a countdown survives the fragment being recreated. onStart turns a stored
 * deadline into a fresh CountDownTimer held in upload_timer or restore_timer, and onDestroyView
 * cancels both. onResume throttles unread-comment lookups with counters kept in the "CommentBadge"
 * preferences, then either shows the cached count or launches CommentBadgeCoroutine.
 */
package com.example.abcgrammar.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.activity.result.contract.ActivityResultContracts
import com.example.abcgrammar.R
import com.example.abcgrammar.util.AvatarLoader
import com.example.abcgrammar.application.MyApplication
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AccountFragment : Fragment() {

    /**
     * Running upload countdown, kept so it can be cancelled before a new one starts and when the
     * view is destroyed; it is null until the first cooldown starts.
     */
    private var upload_timer: CountDownTimer? = null
    /**
     * Running restore countdown, handled the same way as upload_timer.
     */
    private var restore_timer: CountDownTimer? = null
    private val bindIsEmailMode = false

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult before
     * the fragment reaches the created state; the picked content is handed to AvatarPickCallback.
     */
    private val avatarPicker = registerForActivityResult(ActivityResultContracts.GetContent(), AvatarPickCallback(this))

    // 将剩余冷却毫秒数格式化为 "x小时y分"、"y分z秒" 或 "z秒"
    internal fun formatCooldownText(remainingMs: Long): String {
        // Integer division truncates, so 1999 ms counts as 1 second; negative remainders clamp to
        // 0 and yield "0秒".
        val totalSeconds = (remainingMs / 1000).coerceAtLeast(0L)
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return when {
            // Example: 3,725,000 ms is 3725 s, which is 1 hour and 2 minutes, shown as "1小时2分"
            // without the 5 seconds.
            hours > 0 -> "${hours}小时${minutes}分"
            minutes > 0 -> "${minutes}分${seconds}秒"
            else -> "${seconds}秒"
        }
    }

    /**
     * Creates and starts an OtpCountDownTimer bound to tv; the instance is not kept in a field.
     */
    private fun startOtpCountDown(tv: TextView) {
        OtpCountDownTimer(tv).start()
    }

    internal fun startRestoreCooldown() {
        // Any running restore countdown is cancelled first, so two timers never drive the same
        // button.
        restore_timer?.cancel()
        // The deadline is persisted as now plus 1,800,000 ms (30 minutes), so onStart and
        // onRestoreClick can recompute the remaining time after the fragment is recreated.
        val until = System.currentTimeMillis() + 30 * 60 * 1000L
        requireContext().getSharedPreferences("Login", android.content.Context.MODE_PRIVATE).edit()
            .putLong("restore_cooldown_until", until).apply()
        requireView().findViewById<Button>(R.id.BT_restoreProgress).isEnabled = false
        // A full 30-minute timer is started; startCooldownTimer passes its ticks and finish to the
        // restore cooldown callbacks only while the view exists.
        restore_timer = startCooldownTimer(30 * 60 * 1000L, RestoreCooldownTickCallback(this), RestoreCooldownFinishCallback(this))
    }

    /**
     * Follows the same sequence as startRestoreCooldown, but for the upload button and the
     * "upload_cooldown_until" key.
     */
    internal fun startUploadCooldown() {
        upload_timer?.cancel()
        val until = System.currentTimeMillis() + 30 * 60 * 1000L
        requireContext().getSharedPreferences("Login", android.content.Context.MODE_PRIVATE).edit()
            .putLong("upload_cooldown_until", until).apply()
        requireView().findViewById<Button>(R.id.BT_uploadProgress).isEnabled = false
        upload_timer = startCooldownTimer(30 * 60 * 1000L, UploadCooldownTickCallback(this), UploadCooldownFinishCallback(this))
    }

    /**
     * Shows the avatar URL stored under "avatar" in "Login"; it is called from onActivityCreated
     * for a logged-in user and from every onStart.
     */
    internal fun loadAvatar() {
        // Returns without effect when there is no view, so callers need not check the lifecycle
        // first.
        val iv = view?.findViewById<ImageView>(R.id.iv_avatar) ?: return
        val ctx = requireContext()
        val sp = ctx.getSharedPreferences("Login", android.content.Context.MODE_PRIVATE)
        val url = sp.getString("avatar", "") ?: ""
        // A blank or missing URL falls back to the bundled round logo with its tint cleared.
        if (url.isBlank()) {
            iv.imageTintList = null
            iv.setImageResource(R.drawable.logo_abc_circle)
            return
        }
        // 有自定义头像时，确保恢复原始填充和缩放
        iv.imageTintList = null
        iv.setPadding(0, 0, 0, 0)
        iv.scaleType = ImageView.ScaleType.CENTER_CROP
        // 应用圆形裁剪 outline
        val flAvatar = view?.findViewById<View>(R.id.fl_avatar)
        flAvatar?.clipToOutline = true
        // The target size is 72 dp in pixels, for example 216 px at density 3.0.
        val sizePx = (72 * resources.displayMetrics.density).toInt()
        // When loadCached reports true, the full load through AvatarLoader.load is skipped.
        if (AvatarLoader.loadCached(ctx, iv, url, sizePx)) return
        AvatarLoader.load(this, iv, url, sizePx)
    }

    /**
     * Zero or negative means no cooldown. With no stored key the target is 0, which gives a large
     * negative value that callers treat the same way.
     */
    private fun getRestoreCooldownRemaining(): Long {
        val sp = requireContext().getSharedPreferences("Login", android.content.Context.MODE_PRIVATE)
        val target = sp.getLong("restore_cooldown_until", 0L)
        return (target - System.currentTimeMillis())
    }

    internal fun showCommentBadge(unread: Int) {
        // Returns without effect when the fragment is detached or has no view.
        val tv = if (isAdded) view?.findViewById<TextView>(R.id.tv_comment_badge) else null
        if (tv == null) return
        // 动态置顶
        val density = tv.resources.displayMetrics.density
        // 12 dp of elevation (36 px at density 3.0) plus bringToFront keep the badge drawn above
        // neighbouring views.
        val elevationPx = 12 * density
        tv.elevation = elevationPx
        tv.bringToFront()
        if (unread <= 0) {
            tv.visibility = View.GONE
        } else {
            // Counts above 99 are capped, so 150 shows "99+".
            tv.text = if (unread > 99) "99+" else unread.toString()
            tv.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        val ctx = context ?: return
        val prefs = ctx.getSharedPreferences("CommentBadge", android.content.Context.MODE_PRIVATE)
        val spLogin = ctx.getSharedPreferences("Login", android.content.Context.MODE_PRIVATE)
        val uid = spLogin.getInt("userId", -1)
        // A logged-out state clears the cached count and hides the badge.
        if (uid <= 0) {
            prefs.edit().putInt("unread", 0).putInt("uid", -1).apply()
            showCommentBadge(0)
            return
        }
        // A user different from the cached one resets every counter, so one account's unread count
        // is never shown for another.
        if (prefs.getInt("uid", -1) != uid) {
            prefs.edit().putInt("uid", uid).putString("date", "").putInt("times", 0).putLong("lastTs", 0L).putInt("unread", 0).apply()
        }
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // A new day resets the query count and timestamp but keeps the cached unread value.
        if (prefs.getString("date", "") != todayStr) {
            prefs.edit().putString("date", todayStr).putInt("times", 0).putLong("lastTs", 0L).apply()
        }
        val times = prefs.getInt("times", 0)
        val lastTs = prefs.getLong("lastTs", 0L)
        val cachedUnread = prefs.getInt("unread", 0)
        val now = System.currentTimeMillis()
        // At most 6 queries run per day. The gap between queries must be 6 hours when an unread
        // count is already cached, and 10 minutes otherwise. Example: with a cached 0 and a last
        // query 5 minutes ago, canQuery is false and the cached 0 is shown.
        val canQuery = if (cachedUnread > 0) {
            times < 6 && (lastTs <= 0 || now - lastTs >= 6 * 60 * 60 * 1000L)
        } else {
            times < 6 && (lastTs <= 0 || now - lastTs >= 10 * 60 * 1000L)
        }
        Log.d("AccountFragment", "角标检查 uid=$uid times=$times cached=$cachedUnread canQuery=$canQuery")
        if (!canQuery) {
            showCommentBadge(cachedUnread)
            return
        }
        // Runs in the view lifecycle scope, so the lookup is cancelled when the view is destroyed;
        // it receives the cached count, the prefs and today's query count.
        viewLifecycleOwner.lifecycleScope.launch { CommentBadgeCoroutine(this@AccountFragment, cachedUnread, prefs, times).run() }
    }

    // 启动冷却倒计时，仅在页面视图存在时回调
    private fun startCooldownTimer(remainingMs: Long, onTick: (Long) -> Unit, onFinish: () -> Unit): CountDownTimer {
        // The duration is at least one second, so a stored remainder of 400 ms still produces a
        // finish callback about a second later.
        val duration = remainingMs.coerceAtLeast(1000L)
        val timer = object : CountDownTimer(duration, 1000L) {
            // Ticks every 1000 ms; both callbacks are dropped once the fragment is detached or its
            // view is gone.
            override fun onTick(millisUntilFinished: Long) {
                if (isAdded && view != null) onTick.invoke(millisUntilFinished)
            }
            override fun onFinish() {
                if (isAdded && view != null) onFinish.invoke()
            }
        }
        timer.start()
        return timer
    }

    // 检查VIP来源和过期时间，决定是否显示VIP按钮
    private fun updateVipButton() {
        val sp = requireContext().getSharedPreferences("Login", android.content.Context.MODE_PRIVATE)
        val vipSource = sp.getString("vipSource", "") ?: ""
        val vipExpire = sp.getString("vipExpireTime", "") ?: ""

        // 判断是否需要隐藏VIP按钮
        val shouldHide = if (vipSource == "gift" && vipExpire.isNotBlank()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val daysLeft = try {
                val expireDate = sdf.parse(vipExpire)
                if (expireDate != null) {
                    val diffMs = expireDate.time - System.currentTimeMillis()
                    // The difference is divided by 86,400,000 ms and rounded up, so an expiry 7.5
                    // days ahead gives 8 and hides the button, while exactly 7 days gives 7 and
                    // keeps it.
                    kotlin.math.ceil(diffMs / (1000.0 * 60 * 60 * 24)).toInt()
                } else -1
            } catch (e: Exception) { -1 }

            // >7天赠送未过期 → 隐藏VIP按钮
            daysLeft > 7 && daysLeft != -1
        } else {
            // 非gift来源 → 显示VIP按钮
            false
        }

        val btnVip = requireView().findViewById<Button>(R.id.BT_vipCenter)
        btnVip.visibility = if (shouldHide) View.GONE else View.VISIBLE
    }

    private fun getUploadCooldownRemaining(): Long {
        val sp = requireContext().getSharedPreferences("Login", android.content.Context.MODE_PRIVATE)
        val target = sp.getLong("upload_cooldown_until", 0L)
        return (target - System.currentTimeMillis())
    }

    private fun onAvatarClick(view: View) {
        avatarPicker.launch("image/*")
    }

    /**
     * Runs once the view exists, so requireView is usable here; it fills the header and attaches
     * all click listeners.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val ctx = requireContext()
        val sp = ctx.getSharedPreferences("Login", android.content.Context.MODE_PRIVATE)
        val phone = sp.getString("user", "") ?: ""
        val nickname = sp.getString("nickname", "") ?: ""
        if (phone.isNotBlank()) {
            val tvPhone = requireView().findViewById<TextView>(R.id.tv_phone)
            // 隐私脱敏：显示前3位和后四位
            val masked = if (phone.length == 11) phone.substring(0, 3) + "****" + phone.substring(7) else phone
            tvPhone.text = "账号：$masked"
            val tvNick = requireView().findViewById<TextView>(R.id.tv_nickname)
            tvNick.text = if (nickname.isNotBlank()) nickname else getString(R.string.app_name)
        } else {
            requireView().findViewById<TextView>(R.id.tv_nickname).text = "未登录"
            requireView().findViewById<TextView>(R.id.tv_phone).text = "账号：未登录"
        }
        // 登录后可修改昵称/头像
        val loggedIn = requireContext().getSharedPreferences("Login", android.content.Context.MODE_PRIVATE)
            .getString("user", null).isNullOrBlank().not()
        // Nickname and avatar editing are wired only for a logged-in user; the nickname read above
        // is passed as the editor's starting value.
        if (loggedIn) {
            requireView().findViewById<TextView>(R.id.tv_nickname).setOnClickListener {
                NicknameEditFragment.show(parentFragmentManager, nickname)
            }
            view?.findViewById<View>(R.id.fl_avatar)?.setOnClickListener { onAvatarClick(it) }
            loadAvatar()
        }
        requireView().findViewById<Button>(R.id.BT_vipCenter).setOnClickListener(VipCenterClickListener(this))
        requireView().findViewById<Button>(R.id.tv_privacy_policy).setOnClickListener(PrivacyClickListener(requireContext()))
        requireView().findViewById<Button>(R.id.tv_user_agreement).setOnClickListener(AgreementClickListener(requireContext()))
        requireView().findViewById<View>(R.id.BT_myComment).setOnClickListener(MyCommentClickListener(this))
        requireView().findViewById<View>(R.id.BT_myRank).setOnClickListener(MyRankClickListener(this))
        requireView().findViewById<View>(R.id.BT_word_search).setOnClickListener(WordSearchClickListener(this))

        // 初始化VIP按钮状态
        updateVipButton()
        requireView().findViewById<LinearLayout>(R.id.BT_share).setOnClickListener(ShareClickListener(this))
        requireView().findViewById<LinearLayout>(R.id.BT_export_sentence).setOnClickListener(ExportSentenceClickListener(this))


        // Upload and restore go through private methods, so the cooldown and login checks run
        // before any work starts.
        requireView().findViewById<Button>(R.id.BT_uploadProgress).setOnClickListener { onUploadClick(it) }

        requireView().findViewById<Button>(R.id.BT_restoreProgress).setOnClickListener { onRestoreClick(it) }
        requireView().findViewById<Button>(R.id.BT_deleteAccount).setOnClickListener(DeleteAccountClickListener(this))

        requireView().findViewById<Button>(R.id.BT_exit).setOnClickListener(ExitClickListener(this))
    }

    private fun onRestoreClick(view: View) {
        val remain = getRestoreCooldownRemaining()
        // A stored deadline still in the future blocks the request.
        if (remain > 0) {
            Toast.makeText(context, "恢复冷却中，请 30 分钟后重试", Toast.LENGTH_SHORT).show()
            return
        }
        val ctx = requireContext()
        val sp = ctx.getSharedPreferences("Login", android.content.Context.MODE_PRIVATE)
        val userId = sp.getInt("userId", -1)
        // -1 is the default when no userId is stored, which is treated as not logged in.
        if (userId == -1) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        // The button is disabled before the launch, so repeated taps cannot start a second
        // restore.
        requireView().findViewById<Button>(R.id.BT_restoreProgress).apply {
            isEnabled = false
            text = "恢复中..."
        }
        // RestoreCoroutine runs on Dispatchers.IO in the fragment's own lifecycleScope, not the
        // view's, so it is not cancelled when only the view is destroyed.
        lifecycleScope.launch(Dispatchers.IO) { RestoreCoroutine(this@AccountFragment, userId).run() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val param1 = it.getString("param1")
            val param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    /**
     * Refreshes everything that can change while the user is away: study time, both cooldown
     * buttons, the VIP button and the avatar.
     */
    override fun onStart() {
        super.onStart()
        // 刷新显示学习时间
        val ctx = requireContext()
        val sp = ctx.getSharedPreferences("Login", android.content.Context.MODE_PRIVATE)
        val userId = sp.getInt("userId", -1)
        
        // Without a stored user, both study-time fields show "--".
        if (userId == -1) {
            requireView().findViewById<TextView>(R.id.tv_useTime).text = "--"
            requireView().findViewById<TextView>(R.id.tv_totalUseTime).text = "--"
        } else {
            // The ViewModel is scoped to the activity, so this is the same instance onUploadClick
            // obtains; the results arrive through StudyTimeUpdater.
            val vm = ViewModelProvider(requireActivity(), SavedStateViewModelFactory(
                MyApplication.instance, requireActivity())
            ).get(abcViewMode::class.java)
            vm.getStudyTimeStats(userId, StudyTimeUpdater(this))
        }
        val uploadRemain = getUploadCooldownRemaining()
        // A deadline still ahead resumes the countdown from what is left, for example 600,000 ms
        // gives a 10-minute timer; the old timer is cancelled first, so repeated onStart calls
        // never stack timers.
        if (uploadRemain > 0) {
            upload_timer?.cancel()
            requireView().findViewById<Button>(R.id.BT_uploadProgress).isEnabled = false
            upload_timer = startCooldownTimer(uploadRemain, UploadCooldownTickCallback(this), UploadCooldownFinishCallback(this))
        } else {
            // When the cooldown is over or was never set, the button is re-enabled and its default
            // label restored.
            upload_timer?.cancel()
            requireView().findViewById<Button>(R.id.BT_uploadProgress).isEnabled = true
            requireView().findViewById<Button>(R.id.BT_uploadProgress).text = "上传学习记录到服务器"
        }

        val restoreRemain = getRestoreCooldownRemaining()
        // Applies the same resume-or-reset handling to the restore button.
        if (restoreRemain > 0) {
            restore_timer?.cancel()
            requireView().findViewById<Button>(R.id.BT_restoreProgress).isEnabled = false
            restore_timer = startCooldownTimer(restoreRemain, RestoreCooldownTickCallback(this), RestoreCooldownFinishCallback(this))
        } else {
            restore_timer?.cancel()
            requireView().findViewById<Button>(R.id.BT_restoreProgress).isEnabled = true
            requireView().findViewById<Button>(R.id.BT_restoreProgress).text = "从服务器恢复记录"
        }
        // 更新VIP按钮状态（每次回到页面都刷新）
        updateVipButton()
        loadAvatar()
    }
    /**
     * Both timers are cancelled with the view, so no countdown keeps running after it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        upload_timer?.cancel()
        restore_timer?.cancel()
    }
    private fun onUploadClick(view: View) {
        val remain = getUploadCooldownRemaining()
        if (remain > 0) {
            Toast.makeText(context, "上传冷却中，请 30 分钟后重试", Toast.LENGTH_SHORT).show()
            return
        }
        val ctx = requireContext()
        val sp = ctx.getSharedPreferences("Login", android.content.Context.MODE_PRIVATE)
        val userId = sp.getInt("userId", -1)
        if (userId == -1) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        // The button is disabled and relabelled before the upload, so it cannot be started twice.
        requireView().findViewById<Button>(R.id.BT_uploadProgress).apply {
            isEnabled = false
            text = "上传中..."
        }
        val vm = ViewModelProvider(requireActivity(), SavedStateViewModelFactory(
            MyApplication.instance, requireActivity())
        ).get(abcViewMode::class.java)
        // Uploads all stats for the user; UploadCallback receives the same ViewModel, the user id
        // and this fragment.
        vm.uploadAllStats(userId, UploadCallback(vm, userId, this))
    }
    companion object{
        const val DEFAULT_INT = 0
    }
}
