/*
 * The application object. At start it points RetrofitClient at the server named by the app's server
 * setting, and it keeps two process-wide flags for MainActivity: the mark, false in a new process,
 * and whether a MainActivity currently exists.
 */
package com.example.abcgrammar.application

import android.app.Application
import com.example.abcgrammar.R
import com.example.abcgrammar.activity.network.RetrofitClient

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        RetrofitClient.baseUrl = getString(R.string.server_url)
    }

    companion object {
        lateinit var instance: MyApplication
            private set

        private var mark = false
        private var mainActivityCreated = false

        fun geMark(): Boolean = mark

        fun setMark(value: Boolean) {
            mark = value
        }

        fun setMainActivityCreated(created: Boolean) {
            mainActivityCreated = created
        }
    }
}
