/*
 * inflate creates activity_main with no parent and looks up the three views the activity uses. The
 * caller passes root to setContentView and reaches the views through the fields.
 */
package lanlero.watchfacereplace.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lanlero.watchfacereplace.R

/**
 * The views of res/layout/activity_main.xml, written by hand in place of a view-binding compiler.
 */
class ActivityMainBinding private constructor(
    val root: View,
    val toolbar: Toolbar,
    val swipeRefresh: SwipeRefreshLayout,
    val wfrv: RecyclerView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // With no parent given, the root's layout_* attributes from the XML are ignored;
            // setContentView supplies the root's layout params.
            val root = inflater.inflate(R.layout.activity_main, null, false)
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.swipeRefresh),
                root.findViewById(R.id.wfrv)
            )
        }
    }
}
