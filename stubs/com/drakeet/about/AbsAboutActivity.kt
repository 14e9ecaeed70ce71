// Stand-in for about-page's AbsAboutActivity (not served by the registries here): only the members the
// app calls. It shows a header (icon, slogan, version) under a toolbar, then the items that the
// subclass adds; a click on a Contributor or License opens its address.
package com.drakeet.about

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.CollapsingToolbarLayout

abstract class AbsAboutActivity : AppCompatActivity() {
    protected lateinit var collapsingToolbar: CollapsingToolbarLayout
    private lateinit var toolbar: Toolbar
    private lateinit var slogan: TextView
    private lateinit var version: TextView
    private val Int.dp get() = (this * resources.displayMetrics.density).toInt()

    protected abstract fun onCreateHeader(icon: ImageView, slogan: TextView, version: TextView)

    protected abstract fun onItemsCreated(items: MutableList<Any>)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toolbar = Toolbar(this).apply { setNavigationOnClickListener { finish() } }
        val icon = ImageView(this)
        slogan = TextView(this).apply { textSize = 18f; gravity = Gravity.CENTER }
        version = TextView(this).apply { gravity = Gravity.CENTER }
        val header = column(toolbar, icon, slogan, version).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, 0, 0, 16.dp)
        }
        collapsingToolbar = CollapsingToolbarLayout(this).apply {
            isTitleEnabled = false
            addView(header)
        }
        val items = ArrayList<Any>()
        onCreateHeader(icon, slogan, version)
        onItemsCreated(items)
        // Every item view is built at once into a plain column inside a ScrollView, whereas the
        // library lists its items in a RecyclerView.
        val list = column()
        for (item in items) {
            list.addView(itemView(item).apply { setPadding(16.dp, 8.dp, 16.dp, 8.dp) })
        }
        setContentView(column(collapsingToolbar, ScrollView(this).apply { addView(list) }))
    }

    fun setHeaderTextColor(color: Int) {
        slogan.setTextColor(color)
        version.setTextColor(color)
    }

    fun setNavigationIcon(resId: Int) {
        toolbar.setNavigationIcon(resId)
    }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        for (v in views) addView(v)
    }

    private fun text(s: CharSequence) = TextView(this).apply { text = s }

    /**
     * An item of an unknown type shows here as its toString text, whereas the library's MultiType
     * adapter throws for a type with no registered binder.
     */
    private fun itemView(item: Any): View = when (item) {
        is Category -> text(item.title).apply { setTypeface(typeface, Typeface.BOLD) }
        is Card -> text(item.content)
        is Contributor -> LinearLayout(this).apply {
            addView(ImageView(context).apply { setImageResource(item.avatarResId) }, LinearLayout.LayoutParams(48.dp, 48.dp))
            addView(column(text(item.name), text(item.desc)))
            setOnClickListener { open(item.url) }
        }
        is License -> column(text(item.name + " - " + item.author), text(item.type + "\n" + item.url)).apply {
            setOnClickListener { open(item.url) }
        }
        else -> text(item.toString())
    }

    private fun open(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
