/*
 * Issue 4 jobs 2-5: login (refused, accepted, input checks), register then login, forget password
 * then login with the new password, and the agreement/privacy links, through the real login pages
 * as MainActivity opens them, against the stand-in server.
 */
package com.example.abcgrammar

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.CheckBox
import android.widget.EditText
import com.example.abcgrammar.activity.ForgetPasswordActivity
import com.example.abcgrammar.activity.LoginActivity
import com.example.abcgrammar.activity.MainActivity
import com.example.abcgrammar.activity.RegisterActivity
import com.example.abcgrammar.activity.network.RetrofitClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.security.MessageDigest
import java.util.Base64

/**
 * Each test starts from TestSupport.reset and opens every page by following the intent the
 * previous activity started. It judges the outcome by the latest toast, the "Login" preferences
 * and the next started intent.
 */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Runs before each test, so accounts registered by one test do not exist in the next; without
     * it, register would meet an account that is already taken.
     */
    @Before
    fun setUp() = TestSupport.reset()

    /** The server-side form of a password: Base64 of its MD5, as the login page sends it. */
    private fun hash(pw: String) = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(pw.toByteArray()))

    /**
     * Registers through the API with the hashed form, so a login page that hashes typed plain text
     * matches it. The "success" check fails the setup itself when the account is already taken,
     * and body()!! throws when the response has no body.
     */
    private fun register(account: String, pw: String) =
        assertEquals("success", RetrofitClient.getApiService().register(account, hash(pw)).execute().body()!!.status)

    /** Builds the activity that [from] started last, with the intent it used. */
    private fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        // nextStartedActivity removes the oldest unread started intent, so each call to follow on
        // the same activity reads the next one.
        val intent = shadowOf(from).nextStartedActivity
        // component!! throws when the intent names no class, as with an implicit ACTION_VIEW
        // intent.
        assertEquals(cls.name, intent.component!!.className)
        // setup runs create, start and resume; the idle that follows runs main-looper work the
        // page posted while starting.
        return Robolectric.buildActivity(cls, intent).setup().get().also { TestSupport.idle() }
    }

    /** With no saved login, MainActivity sends the user to the login page. */
    private fun openLogin(): LoginActivity = follow(TestSupport.launchMain().get(), LoginActivity::class.java)

    /** After a log-out the login page still offers the last account, saved as "user". */
    private fun loggedOut(account: String) =
        TestSupport.app.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("user", account).commit()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.text(id: Int) = findViewById<EditText>(id).text.toString()
    /**
     * The assertion also requires performClick to return true, which it does only when a click
     * listener is attached.
     */
    private fun Activity.click(id: Int) = assertTrue(findViewById<android.view.View>(id).performClick())

    /** Ticks the agreement, taps login and waits until the page closes with a saved login. */
    private fun loginSucceeds(login: LoginActivity, account: String) {
        // Set directly rather than clicked, so the agreement check passes without toggling
        // anything.
        login.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        login.click(R.id.bt_login)
        // The login answer arrives from a background request; waitUntil keeps running the main
        // looper for up to about 10 s.
        TestSupport.waitUntil { login.isFinishing }
        val sp = login.getSharedPreferences("Login", Context.MODE_PRIVATE)
        assertEquals(account, sp.getString("user", ""))
        // The default of -1 makes a missing userId fail, and the check also rejects a zero or
        // negative id.
        assertTrue(sp.getInt("userId", -1) > 0)
        assertTrue(!sp.getString("token", "").isNullOrEmpty())
        // Before finishing, the page must have started MainActivity with the account in the
        // "account" extra.
        val main = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(account, main.getStringExtra("account"))
    }

    @Test
    fun loginRefusedWithWrongPasswordThenAccepted() {
        // Stored as hash("secret"), while the page below is given the plain "secret".
        register("13800000001", "secret")
        val login = openLogin()
        login.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        login.type(R.id.et_login_account, "13800000001")
        login.type(R.id.et_login_password, "wrong")
        login.click(R.id.bt_login)
        // The refusal comes back asynchronously, so the test waits for its toast instead of
        // reading it at once.
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "密码错误" }
        // A refused login keeps the page open, and userId reads as its default -1, meaning nothing
        // was saved.
        assertFalse(login.isFinishing)
        assertEquals(-1, login.getSharedPreferences("Login", Context.MODE_PRIVATE).getInt("userId", -1))

        // The same page is reused, so a retry after a refusal works without reopening the login
        // page.
        login.type(R.id.et_login_password, "secret")
        loginSucceeds(login, "13800000001")
    }

    @Test
    fun loginChecksAgreementInputAndNetworkFirst() {
        val login = openLogin()
        // Nothing is ticked or typed yet; the agreement is checked before the account.
        login.click(R.id.bt_login)
        assertEquals("请先阅读并同意《用户协议》和《隐私协议》", ShadowToast.getTextOfLatestToast())
        login.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        login.click(R.id.bt_login)
        // Each later click fixes one input and exposes the next check, in this order: agreement,
        // account, password, network. Each toast is read at once because no request is made.
        assertEquals("请输入手机号/邮箱", ShadowToast.getTextOfLatestToast())
        login.type(R.id.et_login_account, "13800000009")
        login.click(R.id.bt_login)
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast())
        login.type(R.id.et_login_password, "secret")
        val cm = login.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Robolectric's ConnectivityManager shadow now reports no active network, so the login is
        // refused before any request is sent.
        shadowOf(cm).setActiveNetworkInfo(null)
        login.click(R.id.bt_login)
        assertEquals("无网络连接，请检查网络", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun registerThenOneTapLogin() {
        // The saved account differs from the typed one, which shows that the register link carries
        // the typed account. With no userId saved, MainActivity still opens the login page.
        loggedOut("13800000009")
        val login = openLogin()
        login.type(R.id.et_login_account, "13800000002")
        login.click(R.id.tv_to_register)
        val reg = follow(login, RegisterActivity::class.java)
        assertEquals("13800000002", reg.text(R.id.et_register_account))
        reg.type(R.id.et_register_password, "abc123")
        reg.click(R.id.bt_register)
        // Registration answers asynchronously; the page finishes only after it succeeds.
        TestSupport.waitUntil { reg.isFinishing }

        // The new login page holds the account and the hashed password, sent as is.
        val login2 = follow(reg, LoginActivity::class.java)
        assertEquals("13800000002", login2.text(R.id.et_login_account))
        // A 16-byte MD5 encodes to 24 Base64 characters ending in "==", so the field holds 24
        // characters rather than "abc123".
        assertEquals(hash("abc123"), login2.text(R.id.et_login_password))
        loginSucceeds(login2, "13800000002")
    }

    @Test
    fun registerRefusesBlankPasswordAndTakenAccount() {
        register("13800000003", "old")
        // Built directly with the "account" extra that the register page reads, skipping the login
        // page.
        val reg = Robolectric.buildActivity(RegisterActivity::class.java,
            Intent().putExtra("account", "13800000003")).setup().get()
        // The blank password is refused without a request, so the toast can be checked at once.
        reg.click(R.id.bt_register)
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast())
        reg.type(R.id.et_register_password, "new")
        reg.click(R.id.bt_register)
        // The taken account is refused by the server, so the test waits for the toast; the page
        // must stay open afterwards.
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "账号已存在" }
        assertFalse(reg.isFinishing)
    }

    @Test
    fun forgetPasswordThenLoginWithNewPassword() {
        register("13800000004", "old")
        // As in registerThenOneTapLogin, the saved account differs from the typed one, which the
        // forget page must carry.
        loggedOut("13800000009")
        val login = openLogin()
        login.type(R.id.et_login_account, "13800000004")
        login.click(R.id.tv_forget_password)
        val fp = follow(login, ForgetPasswordActivity::class.java)
        assertEquals("13800000004", fp.text(R.id.et_forget_account))
        fp.type(R.id.et_forget_password, "new-secret")
        fp.click(R.id.bt_reset_password)
        TestSupport.waitUntil { fp.isFinishing }

        val login2 = follow(fp, LoginActivity::class.java)
        assertEquals("13800000004", login2.text(R.id.et_login_account))
        // Typed as plain text, so loginSucceeds passes only if the server now holds the hash of
        // "new-secret".
        login2.type(R.id.et_login_password, "new-secret")
        loginSucceeds(login2, "13800000004")
    }

    @Test
    fun agreementAndPrivacyOpenTheServerPages() {
        val login = openLogin()
        login.click(R.id.tv_login_agreement)
        // An implicit ACTION_VIEW intent with no component, so the action and data are compared
        // instead of a class name.
        val agreement = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, agreement.action)
        // The URL is built from RetrofitClient.baseUrl, which reset set to StubServer's address,
        // so the links follow whatever server is configured.
        assertEquals(RetrofitClient.baseUrl + "page/agreement", agreement.dataString)
        login.click(R.id.tv_login_privacy)
        assertEquals(RetrofitClient.baseUrl + "page/privacy", shadowOf(login).nextStartedActivity.dataString)
    }
}
