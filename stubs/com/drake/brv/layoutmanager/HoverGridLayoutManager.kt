// Stand-in for BRV's HoverGridLayoutManager (not served by the registries here): only the constructor
// the app calls; no row of this app hovers, so it lays rows out as a GridLayoutManager does.
package com.drake.brv.layoutmanager

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * No row ever hovers here, unlike BRV's version, which pins ItemHover rows while scrolling.
 */
class HoverGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount)
