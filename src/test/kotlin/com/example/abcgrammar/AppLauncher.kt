/*
 * The start command (mvn -q -Pstart test): Robolectric stands in for the phone. It starts the
 * stand-in server, points the app's server setting at it, launches MainActivity with the real
 * MyApplication, follows the activity it starts, writes a PNG of the screen shown to
 * target/screen.png and prints the texts of the visible views. It asserts nothing.
 */
package com.example.abcgrammar

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.abcgrammar.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        TestSupport.reset()
        println("server: ${com.example.abcgrammar.activity.network.RetrofitClient.baseUrl}")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.idle()
        val next = shadowOf(main).nextStartedActivity
        val shown: Activity = if (next == null) main else
            Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        TestSupport.idle()
        val root = shown.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${shown.javaClass.simpleName}, written to ${file.absolutePath}")
        printTexts(root)
    }

    private fun printTexts(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println("  ${v.javaClass.simpleName}: ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
