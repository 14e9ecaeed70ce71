// Stand-in for BRV's BindingAdapter (not served by the registries here): only the members the app
// calls. A RecyclerView adapter whose rows are header rows first, then the models; each row's layout
// comes from typePool by the model's class, and the layout id is the row's view type.
package com.drake.brv

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class BindingAdapter : RecyclerView.Adapter<BindingAdapter.BindingViewHolder>() {
    val typePool = mutableMapOf<Class<*>, Any.(Int) -> Int>()
    private var onBind: BindingViewHolder.() -> Unit = {}
    private val headers = ArrayList<Any>()

    var models: List<Any?>? = null
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun onBind(block: BindingViewHolder.() -> Unit) {
        onBind = block
    }

    @Suppress("UNUSED_PARAMETER")
    fun addHeader(model: Any, index: Int = -1, animation: Boolean = false) {
        val i = if (index == -1) headers.size else index
        headers.add(i, model)
        notifyItemInserted(i)
    }

    fun clearHeader() {
        val count = headers.size
        headers.clear()
        notifyItemRangeRemoved(0, count)
    }

    fun isHeader(position: Int) = position in headers.indices

    private fun getModel(position: Int): Any =
        if (isHeader(position)) headers[position] else models!![position - headers.size]!!

    override fun getItemCount() = headers.size + (models?.size ?: 0)

    override fun getItemViewType(position: Int): Int {
        val model = getModel(position)
        // This stub looks up only the model's exact class, while BRV also tries the interface
        // types it has registered.
        val type = typePool[model.javaClass] ?: throw NoSuchElementException("no type for ${model.javaClass}")
        return model.type(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BindingViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: BindingViewHolder, position: Int) {
        holder.model = getModel(position)
        // Rows are bound only through onBind here, whereas BRV also sets the model on the row's
        // data binding under BRV.modelId.
        holder.onBind()
    }

    inner class BindingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val context: Context = itemView.context
        internal var model: Any? = null

        fun <V : View> findView(id: Int): V = itemView.findViewById(id)

        @Suppress("UNCHECKED_CAST")
        fun <M> getModel() = model as M
    }
}
