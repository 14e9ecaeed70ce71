// Stand-in for BRV's BRV settings and RecyclerView extensions (not served by the registries here):
// only the members the app calls.
package com.drake.brv.utils

import androidx.recyclerview.widget.RecyclerView
import com.drake.brv.BindingAdapter

object BRV {
    /**
     * The data-binding variable that models are bound to; rows here are bound by onBind alone.
     */
    var modelId = 0
}

/**
 * Gives the RecyclerView a BindingAdapter that [block] sets up.
 */
fun RecyclerView.setup(block: BindingAdapter.(RecyclerView) -> Unit): BindingAdapter {
    val adapter = BindingAdapter()
    adapter.block(this)
    this.adapter = adapter
    return adapter
}

val RecyclerView.bindingAdapter
    get() = adapter as? BindingAdapter ?: throw NullPointerException("RecyclerView has no BindingAdapter")

var RecyclerView.models
    get() = bindingAdapter.models
    set(value) {
        bindingAdapter.models = value
    }
