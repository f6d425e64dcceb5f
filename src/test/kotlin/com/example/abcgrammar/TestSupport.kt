/*
 * Shared test plumbing: starts the stand-in server once and points the app's server setting at it,
 * clears the server's and the database's state between tests, signs a user in the way loginRequest
 * stores a login, launches MainActivity, and waits for background work while running the main looper.
 * An uncaught exception on the main thread, which would crash the app, fails the test.
 */
package com.example.abcgrammar

import android.content.Context
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import com.example.abcgrammar.activity.MainActivity
import com.example.abcgrammar.activity.db.WordDatabase
import com.example.abcgrammar.activity.network.LoginData
import com.example.abcgrammar.activity.network.RetrofitClient
import com.example.abcgrammar.application.MyApplication
import com.example.abcgrammar.stub.StubServer
import kotlinx.coroutines.job
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object TestSupport {
    val app: MyApplication get() = MyApplication.instance

    /** Call first in every test: a clean server and database, the app pointed at the server. */
    fun reset() {
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        RetrofitClient.baseUrl = StubServer.start()
        StubServer.reset()
        val instance = WordDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(null) as WordDatabase?)?.close()
        instance.set(null, null)
    }

    /** Registers and signs in a user through the real API, storing the login as loginRequest does. */
    fun signIn(account: String = "13812345678", password: String = "pw-hash"): LoginData {
        val api = RetrofitClient.getApiService()
        api.register(account, password).execute()
        val data = api.login(account, password).execute().body()!!.data!!
        app.getSharedPreferences("Login", Context.MODE_PRIVATE).edit()
            .putString("user", account).putInt("userId", data.userId).putString("token", data.token)
            .putString("nickname", data.nickname).putString("avatar", data.avatar)
            .putString("vipSource", data.vipSource).putString("vipExpireTime", data.vipExpireTime).commit()
        return data
    }

    fun launchMain(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    /** Opens a destination through MainActivity's NavController, as the app's own code does. */
    fun navigate(activity: MainActivity, id: Int, args: android.os.Bundle? = null) {
        activity.findNavController(R.id.fragment2).navigate(id, args)
        idle()
    }

    fun currentFragment(activity: MainActivity): Fragment =
        (activity.supportFragmentManager.findFragmentById(R.id.fragment2) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!

    /** Taken while the page has its view: a check that the loads it started, in its own or its view's scope, have ended. */
    fun loadsEnded(page: Fragment): () -> Boolean {
        val jobs = listOf(page.lifecycleScope, page.viewLifecycleOwner.lifecycleScope).map { it.coroutineContext.job }
        return { jobs.all { it.children.none() } }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until cond holds (background work of up to 10 s). */
    fun waitUntil(cond: () -> Boolean) {
        repeat(500) {
            idle()
            if (cond()) return
            Thread.sleep(20)
        }
        error("condition not met in time")
    }
}
