// Stand-in for StatusBar's immersiveRes (not served by the registries here): only the member the app
// calls. It colours the status bar and sets the tone of its icons.
package com.drake.statusbar

import android.app.Activity
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Colours the status bar with the colour resource [color]; [darkMode] true asks for dark icons.
 */
fun Activity.immersiveRes(color: Int, darkMode: Boolean) {
    // This stub only colours the bar, while the library's immersive call also lets the content
    // draw beneath the status bar.
    window.statusBarColor = getColor(color)
    WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = darkMode
}
