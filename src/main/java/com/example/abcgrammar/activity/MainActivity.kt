/*
 * Runs the app's single-activity shell. In onCreate it chooses between restoring the previous
 * screen, opening the normal tabbed UI, or sending the user to LoginActivity, then wires three
 * MotionLayout bottom tabs to a NavController. Each tab click navigates with saved and restored
 * back-stack state, and a destination listener keeps the tab highlighting, the current tab number
 * and each tab's last page in step with the screen shown. Those fields are copied into the
 * abcViewMode instance and saved in onStop and onSaveInstanceState, and initNavigation reads them
 * back to reopen the same tab and page. Back handling goes up one level on sub-pages and needs a
 * double press to exit on top-level screens; that exit writes the clean-exit flag read on the next
 * start.
 */
package com.example.abcgrammar.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import com.example.abcgrammar.R
import com.example.abcgrammar.application.MyApplication
import com.example.abcgrammar.application.VipEventBus
import com.example.abcgrammar.manager.ActivityResumeHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * MainActivity 单 Activity 架构主类
 * 管理固定底部导航栏（3 个）+ NavController 导航
 */
class MainActivity : AppCompatActivity() {
    /**
     * Assigned only in initNavigation. onBackPressed and the VIP listener test isInitialized
     * because the login branches of onCreate never set it.
     */
    private lateinit var navController: NavController
    /**
     * Taken from the launch intent's "account" extra, or from the "user" login preference in
     * resume mode; empty means no account was passed in.
     */
    private var account: String = ""
    private val TAG: String = "MainActivity"
    /**
     * Last page shown inside the word tab. onDestinationChanged updates it, and it is saved and
     * restored through the ViewModel. The two fields below do the same for the grammar and account
     * tabs, though the account one changes only by restoration.
     */
    private var abcMotionLayoutFragment = R.id.abcFragment
    private var grammarMotionLayoutFragment = R.id.grammarFragment
    private var accountMotionLayoutFragment = R.id.accountFragment

    /**
     * Time of the last unconfirmed back press on a top-level screen; 0 means no press yet, so the
     * first press only shows the hint.
     */
    private var lastBackPressTime: Long = 0

    // 防抖控制：记录最后点击时间，防止短时间内重复点击导致页面加载不正常
    private var lastAbcClickTime: Long = 0
    private var lastGrammarClickTime: Long = 0
    private var lastAccountClickTime: Long = 0
    /**
     * Each tab keeps its own timestamp, so a click on one tab is never blocked by a recent click
     * on another.
     */
    private val clickDebounceInterval: Long = 300  // 防抖间隔 300ms

    private lateinit var wordViewModel: abcViewMode

    // 保存切换状态（currentButton：1=单词，2=语法，3=我的）
    private var currentButton = 0
    /**
     * Id of the last destination reported to onDestinationChanged; it is the value stored as the
     * saved fragment.
     */
    private var currentFragment = 0

    // 标记 ViewModel 是否已恢复状态（区分"新进程启动"和"进程存活后从后台回来"）
    private var reMark = true
    /**
     * Set in onCreate and again in every onResume; the stay-time sum in onSaveInstanceState
     * measures from here, so each stretch in the foreground is counted once.
     */
    private var startTime = 0L

    // 常量：表示没有特殊标志
    companion object {
        /**
         * Saved fragment ids, tab numbers and grammar ids at or below this value count as nothing
         * to restore.
         */
        const val NO_FLAG = 0
    }

    /**
     * 初始化单 Activity 导航系统
     */
    fun initNavigation() {
        // 重置干净退出标记：用户已登录路径，下次冷启动可能从后台恢复
        getSharedPreferences("exit", MODE_PRIVATE)
            .edit().putBoolean("clean_exit", false).apply()

        // ===== 底部按钮与目的地映射 =====
        val motionLayoutMap = mapOf(
            R.id.abcFragment to findViewById<MotionLayout>(R.id.abcMotionLayout),
            R.id.grammarFragment to findViewById<MotionLayout>(R.id.grammarMotionLayout),
            R.id.accountFragment to findViewById<MotionLayout>(R.id.accountMotionLayout)
        )
        
        // ===== NavController 初始化 =====
        navController = findNavController(R.id.fragment2)
        
        // 注册目的地变化监听器
        val destinationListener = MainActivityDestinationChangedListener(this)
        navController.addOnDestinationChangedListener(destinationListener)
        
        // ===== 三个按钮的点击事件 =====
        findViewById<MotionLayout>(R.id.abcMotionLayout).setOnClickListener {
            onAbcClick(it)
        }
        // grammarMotionLayout 点击事件处理（语法）
        findViewById<MotionLayout>(R.id.grammarMotionLayout).setOnClickListener {
            onGrammarClick(it)
        }
        // accountMotionLayout 点击事件处理（我的）
        findViewById<MotionLayout>(R.id.accountMotionLayout).setOnClickListener {
            onAccountClick(it)
        }
        
        // 目的地变化时动态更新按钮状态
        navController.addOnDestinationChangedListener { controller, destination, arguments ->
            onDestinationChanged(motionLayoutMap, controller, destination, arguments)
        }
        
        // VIP 事件监听
        VipEventBus.setListener {
            // VIP requests are ignored until the NavController exists, and while the VIP page is
            // already current, so repeated events don't stack copies of it. The showing flag is
            // raised before navigating, and onDestinationChanged later sets it to match the real
            // destination.
            if (::navController.isInitialized) {
                if (navController.currentDestination?.id != R.id.vipFragment) {
                    VipEventBus.setVipPageShowing(true)
                    navController.navigate(R.id.action_global_vipFragment)
                }
            }
        }

        // ===== 状态恢复 =====
        // 仅在非首次启动且 ViewModel 有有效恢复数据时恢复导航状态
        // 首次启动：wordViewModel.getcurrentFrgment()=NO_FLAG，不应恢复
        if (wordViewModel.getcurrentFrgment() > MainActivity.NO_FLAG && reMark) {
            // Restoring needs a saved fragment id above NO_FLAG and reMark true. Both onCreate
            // branches that reach here set reMark to true first, so the saved id decides. Example:
            // saved button 2, grammar page grammarDetailFragment and grammar id 12 open
            // grammarFragment, then grammarDetailFragment.
            Log.e("LGQ", "glllll${wordViewModel.getcurrentFrgment()}")
            // 恢复保存的状态
            abcMotionLayoutFragment = wordViewModel.getabcMotionLayoutFragment()
            grammarMotionLayoutFragment = wordViewModel.getgrammarMotionLayoutFragment()
            accountMotionLayoutFragment = wordViewModel.getaccountMotionLayoutFragment()
            // 按照保存的按钮状态恢复到相应的目的地
            val bundle = Bundle()
            bundle.putBoolean("reMark",reMark)
            if (navController.currentDestination?.id == wordViewModel.getcurrentFrgment()) {
                // A recreated activity's NavController has already restored its back stack on the
                // saved page, so only the tab number is taken back and nothing is pushed again.
                currentButton = wordViewModel.getcurrentButton()
            } else if (wordViewModel.getcurrentButton() == 1) {
                navController.navigate(abcMotionLayoutFragment,bundle)
                currentButton = 1
            } else if (wordViewModel.getcurrentButton() == 2) {
                currentButton = 2
                // A grammar detail page needs an id. With an id at or below NO_FLAG, only the
                // grammar list opens and the tab's page is reset to the list.
                if (grammarMotionLayoutFragment == R.id.grammarDetailFragment) {
                    if (wordViewModel.getgrammarDetailId() <= MainActivity.NO_FLAG) {
                        grammarMotionLayoutFragment = R.id.grammarFragment
                        navController.navigate(R.id.grammarFragment, bundle)
                    } else {
                        // The list is pushed first so it sits below the detail page on the back
                        // stack.
                        navController.navigate(R.id.grammarFragment, bundle)
                        val paramSave = Bundle()
                        paramSave.putBoolean("reMark",reMark)
                        paramSave.putInt("grammarId",wordViewModel.getgrammarDetailId())
                        paramSave.putString("grammarTitle",wordViewModel.getgrammarDetailTitle())
                        navController.navigate(R.id.grammarDetailFragment, paramSave)
                    }
                }else {
                    navController.navigate(grammarMotionLayoutFragment, bundle)
                }
            } else if (wordViewModel.getcurrentButton() == 3) {
                currentButton = 3
                navController.navigate(accountMotionLayoutFragment,bundle)
            }
        }
    }

    /**
     * 跳转到登录页面（本地无登录态时调用）
     */
    fun navigateToLogin() {
        // Clearing the task removes this activity and anything under it, and finish ends this
        // instance at once, so no tab UI stays up without a login.
        Log.e("LGQ", "===== toLogin() 被调用了 =====", Throwable("stack"))
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Chooses the up action by checking, in order, full-screen pages, collocation pages, then the
     * word tab's own pages, before falling back to the default handling.
     */
    override fun onSupportNavigateUp(): Boolean {
        val currentDest = navController.currentDestination?.id
        // Up from any of these pages pops one entry, whatever tab is active.
        val fullscreenPages = setOf(
            R.id.phoneticLearnFragment,
            R.id.phoneticQuizFragment,
            R.id.grammarDetailFragment,
            R.id.commentFragment,
            R.id.wordCardViewFragment,
            R.id.vipFragment,
            R.id.rankFragment,
            R.id.wordSearchFragment,
            R.id.testExcludeWordFragment,
            R.id.testExcludeCollocationFragment
        )
        // 全屏页：始终用 navigateUp 弹出回退
        if (currentDest in fullscreenPages) {
            navController.navigateUp()
            return true
        }
        // 搭配 Quiz/Learn 页：固定回到 abcFragment
        if (currentDest == R.id.collocationQuizFragment 
            || currentDest == R.id.collocationLearnFragment) {
            // Collocation pages always lead back to the word home. popBackStack returns false when
            // abcFragment is not on the stack, and navigateUp is used instead. The tab's
            // remembered page is reset so a later tab click or restore does not reopen the
            // collocation page.
            abcMotionLayoutFragment = R.id.abcFragment
            // 尝试直接弹回 abcFragment，若不在返回栈中则用 navigateUp
            if (!navController.popBackStack(R.id.abcFragment, false)) {
                navController.navigateUp()
            }
            return true
        }
        // ===== ABC 底部选项卡内的页面统一返回逻辑 =====
        if (currentButton == 1) {
            // Only the review and word pages of the word tab get an explicit jump to abcFragment
            // before the default up handling runs.
            if (abcMotionLayoutFragment == R.id.reviewFragment 
                || abcMotionLayoutFragment == R.id.wordFragment) {
                // 先导航回 ABC 首页
                abcMotionLayoutFragment = R.id.abcFragment
                navController.navigate(R.id.abcFragment)
            }
        }
        return super.onSupportNavigateUp()
    }

    /**
     * Top-level screens need a double press to exit; the listed sub-pages go up one level.
     */
    override fun onBackPressed() {
        // Null before navigation is set up. Null is not in subPages, so the double-press exit path
        // is taken.
        val currentDest = if (::navController.isInitialized) navController.currentDestination?.id else null
        val subPages = setOf(
            R.id.grammarDetailFragment,
            R.id.commentFragment,
            R.id.collocationLearnFragment,
            R.id.collocationQuizFragment,
            R.id.phoneticLearnFragment,
            R.id.phoneticQuizFragment,
            R.id.testExcludeWordFragment,
            R.id.testExcludeCollocationFragment,
            R.id.wordCardViewFragment,
            R.id.wordSearchFragment,
            R.id.rankFragment,
            R.id.vipFragment
        )
        // 主页面：1 秒内连按两次返回键退出应用
        if (currentDest !in subPages) {
            // Example: a first press at 5000 ms stores 5000. A press at 5800 gives 800 < 1000 and
            // exits. A press at 6200 gives 1200, shows the hint again and restarts the window from
            // 6200.
            if (lastBackPressTime <= 0L) {
                Toast.makeText(this, "再按一次后退键退出应用", Toast.LENGTH_SHORT).show()
                lastBackPressTime = System.currentTimeMillis()
            } else {
                val currentBackTime = System.currentTimeMillis()
                if (currentBackTime - lastBackPressTime < 1000L) {
                    performFirstExit()
                } else {
                    Toast.makeText(this, "再按一次后退键退出应用", Toast.LENGTH_SHORT).show()
                    lastBackPressTime = currentBackTime
                }
            }
            return
        }
        // 二级页面：用 navigateUp 返回
        navController.navigateUp()
    }

    /**
     * The mark and account are settled and the ViewModel created before any branch, because
     * initNavigation reads reMark and the ViewModel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Tells MyApplication this activity exists; onDestroy clears the flag again.
        MyApplication.setMainActivityCreated(true)
        startTime = System.currentTimeMillis()

        // Mark 逻辑：区分进程是否为新启动
        Log.e("LGQ1","Mark:"+MyApplication.geMark());
        // A false application mark clears reMark. The mark is then set to true, and only
        // performFirstExit sets it back to false.
        if (!MyApplication.geMark()){
            // Mark=false 说明：进程新启动或上次为用户主动退出
            reMark = false;
        }
        MyApplication.setMark(true);
        Log.e("LGQ1","reMark后:"+reMark);
        Log.e("LGQ1","setMark后:"+MyApplication.geMark());

        // ===== Intent 数据提取 =====
        account = (intent.getStringExtra("account") as String?).toString()
        // getStringExtra gives null when the extra is missing, and toString turns that into the
        // text "null", which is mapped back to empty here.
        if (account == "null") account = ""

        // ===== ViewModel 初始化 =====
        val factory = SavedStateViewModelFactory(application, this)
        // The SavedStateViewModelFactory ties the ViewModel to this activity's saved-state
        // registry, and ViewModelProvider returns the same instance across configuration changes.
        wordViewModel = ViewModelProvider(this, factory).get(abcViewMode::class.java)

        // ===== 登录验证逻辑 =====
        // 检查ViewModel中是否保存了currentFrgment，判断是否为恢复场景
        val viewModelPref = getSharedPreferences("viewmodel", MODE_PRIVATE)
        // 检测用户主动退出标记（退出时写入 clean_exit=true，正常启动写入 false）
        val cleanExitPref = getSharedPreferences("exit", MODE_PRIVATE)
        val isCleanExit = cleanExitPref.getBoolean("clean_exit", false)
        // The saved fragment id is read straight from the "viewmodel" preferences, with 0 when
        // none was stored.
        val savedFragmentId = viewModelPref.getInt("currentFrgment", 0)

        // 场景1：从account启动（有account）→ 检查本地登录态
        // 场景2：有 savedInstanceState，或进程被杀且非用户主动退出 → 恢复界面
        //         用户主动退出（clean_exit=true）→ 检查本地登录态
        val isResumeScenario = (savedInstanceState != null || (!isCleanExit && savedFragmentId > 0)) && account.isEmpty()
        // Resume mode needs no account extra, plus either a saved instance state or a saved
        // fragment above 0 without a clean exit. Example: no saved state, clean_exit false, saved
        // fragment 5 and no account give resume mode. Passing an account always leads to the token
        // check.
        if (isResumeScenario) {
            Log.d(TAG, "onCreate: 恢复模式（savedInstanceState=${savedInstanceState != null}, cleanExit=${isCleanExit}, savedFragment=${savedFragmentId}），跳过网络登录直接恢复界面")
            // 从本地 Login 偏好加载账号
            val loginPref = getSharedPreferences("Login", MODE_PRIVATE)
            if (account.isBlank()) {
                account = loginPref.getString("user", "").toString()
            }
            // Resume mode needs only a positive stored userId; it does not require the token that
            // the other branch checks.
            val userId = loginPref.getInt("userId", -1)

            if (userId > 0) {
                // 有本地用户数据，直接恢复界面
                reMark = true
                // Persisted navigation state is loaded into the ViewModel only when there is no
                // saved instance state, and before initNavigation reads it.
                if (savedInstanceState == null) wordViewModel.load()
                initNavigation()
            } else {
                // 本地无登录数据，走登录流程
                Log.d(TAG, "onCreate: 本地无登录态，跳转登录页")
                navigateToLogin()
            }
        } else {
            val loginPref = getSharedPreferences("Login", MODE_PRIVATE)
            // A normal start needs both a positive userId and a non-empty token in the Login
            // preferences; missing either sends the user to login.
            val loggedIn = loginPref.getInt("userId", -1) > 0
                    && !loginPref.getString("token", "").isNullOrEmpty()
            if (!loggedIn) {
                // 无登录 token，直接跳转登录页
                Log.d(TAG, "onCreate: 本地无登录态，跳转登录页")
                navigateToLogin()
            } else {
                // 有 token，正常初始化导航
                // 注意：onSaveInstanceState 中的 wordViewModel.save() 会持续保存状态
                reMark = true
                initNavigation()
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        MyApplication.setMainActivityCreated(false)
        // Dropping the listener stops VipEventBus from holding a lambda that captures this
        // destroyed activity and its NavController.
        VipEventBus.setListener(null)
    }
    override fun onPause() {
        super.onPause()
    }
    override fun onResume() {
        super.onResume()
        startTime = System.currentTimeMillis()
        // lifecycleScope cancels this coroutine when the activity is destroyed; the handler runs
        // on the IO dispatcher, off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            ActivityResumeHandler.handleResume(this@MainActivity)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.d("LGQ","jdjjd")
        // Copies the live navigation fields into the ViewModel and persists them, so
        // initNavigation can reopen the same tab and page.
        wordViewModel.setcurrentFrgment(currentFragment)
        wordViewModel.setcurrentButton(currentButton)
        wordViewModel.setabcMotionLayoutFragment(abcMotionLayoutFragment)
        wordViewModel.setgrammarMotionLayoutFragment(grammarMotionLayoutFragment)
        wordViewModel.setaccountMotionLayoutFragment(accountMotionLayoutFragment)
        wordViewModel.save()

        // 累计停留时间
        val stayTime = System.currentTimeMillis() - startTime

        // 写入 SharedPreferences
        val sp = getSharedPreferences("timer", MODE_PRIVATE)
        // Each call adds the time since the last onResume to both counters. Example: resumed at
        // 1000 ms and saved at 61000 ms adds 60000 ms to todayStayTime and totalStayTime.
        val today = sp.getLong("todayStayTime", 0L)
        val total = sp.getLong("totalStayTime", 0L)
        sp.edit().putLong("todayStayTime", today + stayTime)
            .putLong("totalStayTime", total + stayTime)
            .apply()

    }

    override fun onStop() {
        super.onStop()
        // After a double-press exit (the only place that clears the mark), performFirstExit has
        // already saved the reset state, and it stays.
        if (!MyApplication.geMark()) return
        // Same writes as onSaveInstanceState, so the saved tab and pages match the screen at the
        // moment the activity left the foreground.
        wordViewModel.setcurrentFrgment(currentFragment)
        wordViewModel.setcurrentButton(currentButton)
        wordViewModel.setabcMotionLayoutFragment(abcMotionLayoutFragment)
        wordViewModel.setgrammarMotionLayoutFragment(grammarMotionLayoutFragment)
        wordViewModel.setaccountMotionLayoutFragment(accountMotionLayoutFragment)
        wordViewModel.save()
    }

        /**
     * 双击退出应用：
     * 重置导航状态并结束 Activity
     */
    private fun performFirstExit() {
        // 重置所有状态
        wordViewModel.setcurrentFrgment(R.id.abcFragment)
        wordViewModel.setcurrentButton(1)
        wordViewModel.setabcMotionLayoutFragment(R.id.abcFragment)
        wordViewModel.setgrammarMotionLayoutFragment(R.id.grammarFragment)
        wordViewModel.setaccountMotionLayoutFragment(R.id.accountFragment)
        wordViewModel.save()
        // 重置 Mark 标记
        MyApplication.setMark(false)
        // 标记用户主动退出，下次冷启动走登录流程（不恢复界面）
        getSharedPreferences("exit", MODE_PRIVATE)
            .edit().putBoolean("clean_exit", true).apply()
        finish()
    }

    /**
     * 单词标签按钮点击事件处理（带防抖）
     * 不使用 navController.backQueue 追踪返回路径
     * 统一返回逻辑通过 onSupportNavigateUp() 处理固定页面返回
     */
    private fun onAbcClick(view: View) {
        val currentTime = System.currentTimeMillis()
        
        // 防抖：300ms 内重复点击则无视
        if (currentTime - lastAbcClickTime < clickDebounceInterval) {
            // Example: last click at 10000 ms and a new one at 10250 ms gives 250 < 300, so no
            // navigation happens. The highlight is still forced to this tab.
            Log.d(TAG, "[底部导航] 点击单词按钮：被防抖拦截，间隔=${currentTime - lastAbcClickTime}ms")
            // 保持动画状态
            findViewById<MotionLayout>(R.id.abcMotionLayout).setProgress(1f)
            findViewById<MotionLayout>(R.id.grammarMotionLayout).setProgress(0f)
            findViewById<MotionLayout>(R.id.accountMotionLayout).setProgress(0f)
            return
        }
        
        Log.d(TAG, "[底部导航] 点击单词按钮，导航到 abcFragment")
        lastAbcClickTime = currentTime
        
        // 先更新UI状态，再执行导航
        findViewById<MotionLayout>(R.id.abcMotionLayout).setProgress(1f)
        findViewById<MotionLayout>(R.id.grammarMotionLayout).setProgress(0f)
        findViewById<MotionLayout>(R.id.accountMotionLayout).setProgress(0f)
        
        // 准备 Bundle
        val bundle = Bundle().apply {
            putBoolean("reMark", reMark)
        }
        // Pops back to abcFragment while saving the popped tab's stack, then restores this
        // destination's saved stack. singleTop avoids a second copy when it is already on top. The
        // grammar and account handlers use the same options.
        val navOptions = NavOptions.Builder()
            .setLaunchSingleTop(true)
            .setPopUpTo(R.id.abcFragment, false, true)
            .setRestoreState(true)
            .build()
        navController.navigate(R.id.abcFragment, bundle, navOptions)
        // onDestinationChanged also sets currentButton when a destination change is reported.
        currentButton = 1
    }

    /**
     * 语法标签按钮点击事件处理（带防抖）
     * 不使用 navController.backQueue 追踪返回路径
     * 统一返回逻辑通过 onSupportNavigateUp() 处理二级页面返回
     */
    private fun onGrammarClick(view: View) {
        val currentTime = System.currentTimeMillis()
        
        // 防抖：300ms 内重复点击则无视
        if (currentTime - lastGrammarClickTime < clickDebounceInterval) {
            Log.d(TAG, "[底部导航] 点击语法按钮：被防抖拦截，间隔=${currentTime - lastGrammarClickTime}ms")
            // 保持动画状态
            findViewById<MotionLayout>(R.id.abcMotionLayout).setProgress(0f)
            findViewById<MotionLayout>(R.id.grammarMotionLayout).setProgress(1f)
            findViewById<MotionLayout>(R.id.accountMotionLayout).setProgress(0f)
            return
        }
        
        Log.d(TAG, "[底部导航] 点击语法按钮，导航到 grammarFragment")
        lastGrammarClickTime = currentTime
        
        // 先更新UI状态，再执行导航
        findViewById<MotionLayout>(R.id.abcMotionLayout).setProgress(0f)
        findViewById<MotionLayout>(R.id.grammarMotionLayout).setProgress(1f)
        findViewById<MotionLayout>(R.id.accountMotionLayout).setProgress(0f)
        
        // 准备 Bundle
        val bundle = Bundle().apply {
            putBoolean("reMark", reMark)
        }
        val navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.abcFragment, false, true)
            .setLaunchSingleTop(true)
            .setRestoreState(true)
            .build()
        navController.navigate(R.id.grammarFragment, bundle, navOptions)
        currentButton = 2
    }

    /**
     * 我的标签按钮点击事件处理（带防抖）
     * 不使用 navController.backQueue 追踪返回路径
     * 统一返回逻辑通过 onSupportNavigateUp() 处理二级页面返回
     */
    private fun onAccountClick(view: View) {
        val currentTime = System.currentTimeMillis()
        
        // 防抖：300ms 内重复点击则无视
        if (currentTime - lastAccountClickTime < clickDebounceInterval) {
            Log.d(TAG, "[底部导航] 点击我的按钮：被防抖拦截，间隔=${currentTime - lastAccountClickTime}ms")
            // 保持动画状态
            findViewById<MotionLayout>(R.id.abcMotionLayout).setProgress(0f)
            findViewById<MotionLayout>(R.id.grammarMotionLayout).setProgress(0f)
            findViewById<MotionLayout>(R.id.accountMotionLayout).setProgress(1f)
            return
        }
        
        Log.d(TAG, "[底部导航] 点击我的按钮，导航到 accountFragment")
        lastAccountClickTime = currentTime
        
        // 先更新UI状态，再执行导航
        findViewById<MotionLayout>(R.id.abcMotionLayout).setProgress(0f)
        findViewById<MotionLayout>(R.id.grammarMotionLayout).setProgress(0f)
        findViewById<MotionLayout>(R.id.accountMotionLayout).setProgress(1f)
        
        // 准备 Bundle
        val bundle = Bundle().apply {
            putBoolean("reMark", reMark)
        }
        val navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.abcFragment, false, true)
            .setLaunchSingleTop(true)
            .setRestoreState(true)
            .build()
        // The account tab reopens accountMotionLayoutFragment, which stays accountFragment unless
        // a restore put another page there.
        navController.navigate(accountMotionLayoutFragment, bundle, navOptions)
        currentButton = 3
    }

    /**
     * 目的地变化监听器
     * 根据当前 Fragment ID 更新对应 MotionLayout 的动画状态
     */
    private fun onDestinationChanged(
        motionLayoutMap: Map<Int, MotionLayout>,
        controller: NavController,
        destination: NavDestination,
        arguments: Bundle?
    ) {
        Log.d(TAG, "[底部导航] 目的地变化：destinationId=${destination.id}, className=${destination.javaClass.simpleName}")
        
        // 判断当前目的地属于哪个底部按钮
        val inAbcTab = destination.id == R.id.abcFragment 
                       || destination.id == R.id.wordFragment 
                       || destination.id == R.id.reviewFragment
                       || destination.id == R.id.collocationLearnFragment
                       || destination.id == R.id.collocationQuizFragment
                       || destination.id == R.id.phoneticLearnFragment
                       || destination.id == R.id.phoneticQuizFragment
                       
        // Word-tab membership covers the word home and its learning pages, and grammar covers the
        // list and detail pages. Any other destination, such as the VIP page, leaves all three
        // tabs unhighlighted.
        val inGrammarTab = destination.id == R.id.grammarFragment 
                           || destination.id == R.id.grammarDetailFragment
                           
        val inAccountTab = destination.id == R.id.accountFragment
        
        Log.d(TAG, "[按钮状态] 目的地id=${destination.id}, isInWordTab=$inAbcTab, isInGrammarTab=$inGrammarTab, isInAccountTab=$inAccountTab")
        
        // 更新三个按钮的动画状态
        motionLayoutMap.values.forEach { motionLayout ->
            val isSelected = when (motionLayout) {
                // Each map value is matched against the layout found by id, which sets its
                // selected state; a layout matching none stays at 0.
                findViewById<MotionLayout>(R.id.abcMotionLayout) -> inAbcTab
                findViewById<MotionLayout>(R.id.grammarMotionLayout) -> inGrammarTab
                findViewById<MotionLayout>(R.id.accountMotionLayout) -> inAccountTab
                else -> false
            }
            motionLayout.setProgress(if (isSelected) 1f else 0f)
        }
        
        Log.d(TAG, "[按钮状态] 设置完成：abc=${findViewById<MotionLayout>(R.id.abcMotionLayout).progress}, grammar=${findViewById<MotionLayout>(R.id.grammarMotionLayout).progress}, account=${findViewById<MotionLayout>(R.id.accountMotionLayout).progress}")
        
        // 保存当前目的地到变量（供 onStop 保存状态用）
        when (destination.id) {
            // Records which tab owns the destination and, for word and grammar pages, that tab's
            // last page. Destinations not listed here change neither.
            R.id.abcFragment -> {
                abcMotionLayoutFragment = R.id.abcFragment
                currentButton = 1
            }
            R.id.accountFragment -> {
                currentButton = 3
            }
            R.id.collocationLearnFragment -> {
                abcMotionLayoutFragment = R.id.collocationLearnFragment
                currentButton = 1
            }
            R.id.collocationQuizFragment -> {
                abcMotionLayoutFragment = R.id.collocationQuizFragment
                currentButton = 1
            }
            R.id.grammarDetailFragment -> {
                grammarMotionLayoutFragment = R.id.grammarDetailFragment
                currentButton = 2
                // 保存语法详情页参数
                wordViewModel.setgrammarDetailId(arguments?.getInt("grammarId") ?: wordViewModel.getgrammarDetailId())
                wordViewModel.setgrammarDetailTitle(arguments?.getString("grammarTitle") ?: wordViewModel.getgrammarDetailTitle())
            }
            R.id.grammarFragment -> {
                grammarMotionLayoutFragment = R.id.grammarFragment
                currentButton = 2
            }
            R.id.phoneticLearnFragment -> {
                abcMotionLayoutFragment = R.id.phoneticLearnFragment
                currentButton = 1
            }
            R.id.phoneticQuizFragment -> {
                abcMotionLayoutFragment = R.id.phoneticQuizFragment
                currentButton = 1
            }
            R.id.reviewFragment -> {
                abcMotionLayoutFragment = R.id.reviewFragment
                currentButton = 1
            }
            R.id.wordFragment -> {
                abcMotionLayoutFragment = R.id.wordFragment
                currentButton = 1
            }
        }
        // Every destination, including the VIP page and pages not listed above, becomes the saved
        // fragment id.
        currentFragment = destination.id
        val isVipPage = destination.id == R.id.vipFragment
        // Keeps VipEventBus's showing flag equal to whether the VIP page is current, clearing the
        // flag raised by the VIP listener once the user leaves.
        VipEventBus.setVipPageShowing(isVipPage) // 记录是否在 VIP 中
    }
    }
