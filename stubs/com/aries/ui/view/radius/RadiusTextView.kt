// Stand-in for RadiusView's RadiusTextView (not served by the registries here): a TextView on a
// rounded background, as the app's row labels use it.
package com.aries.ui.view.radius

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class RadiusTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    init {
        val d = resources.displayMetrics.density
        background = GradientDrawable().apply {
            cornerRadius = 8 * d
            setColor(Color.parseColor("#FF1E88E5"))
        }
        setTextColor(Color.WHITE)
        setPadding((6 * d).toInt(), (2 * d).toInt(), (6 * d).toInt(), (2 * d).toInt())
    }
}
