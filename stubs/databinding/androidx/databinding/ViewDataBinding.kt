/*
 * Stand-in for androidx.databinding.ViewDataBinding (the data-binding runtime, not served here):
 * the base class of generated bindings, holding only the bound layout's root view.
 */
package androidx.databinding

import android.view.View

abstract class ViewDataBinding(val root: View)
