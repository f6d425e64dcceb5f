/*
 * Stand-in for androidx.databinding.DataBindingUtil (the data-binding runtime, not served here):
 * only setContentView, which sets the activity's layout and returns the binding class the
 * data-binding compiler would have generated for it (the mapping its DataBinderMapperImpl holds).
 */
package androidx.databinding

import android.app.Activity
import android.view.ViewGroup
import com.example.abcgrammar.R
import com.example.abcgrammar.databinding.ActivityLoginBinding

object DataBindingUtil {
    /** Sets layoutId as the activity's content view and binds its root. */
    @JvmStatic
    fun <T : ViewDataBinding> setContentView(activity: Activity, layoutId: Int): T {
        activity.setContentView(layoutId)
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val binding: ViewDataBinding = when (layoutId) {
            R.layout.activity_login -> ActivityLoginBinding(root)
            else -> throw IllegalArgumentException("no binding for layout $layoutId")
        }
        @Suppress("UNCHECKED_CAST")
        return binding as T
    }
}
