/*
 * Builds an about screen on the about-page library's AbsAboutActivity. The base class calls two
 * hooks. onCreateHeader styles the header, toolbar and status bar. onItemsCreated fills the list
 * the page renders. Items appear in the order they are added, and each Category acts as a heading
 * over the Card, Contributor or License entries that follow it until the next Category.
 */
package com.lanlero.watchfacereplace

import android.content.res.Configuration
import android.widget.ImageView
import android.widget.TextView
import com.drake.statusbar.immersiveRes
import com.drakeet.about.AbsAboutActivity
import com.drakeet.about.Card
import com.drakeet.about.Category
import com.drakeet.about.Contributor
import com.drakeet.about.License

class AboutActivity : AbsAboutActivity() {
    /**
     * Fills the header views, then gives the collapsing toolbar's scrim and background the same
     * status bar colour, so the toolbar shows one colour whether it is expanded or collapsed.
     */
    override fun onCreateHeader(icon: ImageView, slogan: TextView, version: TextView) {
        setHeaderTextColor(getColor(R.color.forColor))
        setNavigationIcon(R.drawable.arrow_back_24)
        icon.setImageResource(R.mipmap.ic_launcher)
        slogan.text = getString(R.string.app_name)
        version.text = "V1.0.2"

        collapsingToolbar.setContentScrimColor(getColor(R.color.statusBarColor))
        collapsingToolbar.setBackgroundColor(getColor(R.color.statusBarColor))

        // Keeps only the night bits of uiMode. For example, a uiMode of 0x21 masked with 0x30
        // gives 0x20, which is UI_MODE_NIGHT_YES. If resources, configuration or uiMode is null,
        // the chain yields null and no branch matches. In that case immersiveRes is not called,
        // and the status bar is left as it was.
        val nightModeFlags: Int? = resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
        when(nightModeFlags) {
            Configuration.UI_MODE_NIGHT_YES -> immersiveRes(R.color.statusBarColor, false) // 当前是夜间模式，状态栏使用浅色图标
            Configuration.UI_MODE_NIGHT_NO -> immersiveRes(R.color.statusBarColor, true) // 当前是日间模式，状态栏使用深色图标
            Configuration.UI_MODE_NIGHT_UNDEFINED -> immersiveRes(R.color.statusBarColor, true) // 未定义模式，为了方便，视为日间模式
        }
    }

    /**
     * The list is shown from top to bottom in insertion order, so reordering these add calls
     * reorders the page.
     */
    override fun onItemsCreated(items: MutableList<Any>) {
        items.add(Category("应用简介"))
        items.add(
            Card(
                "本应用可以作为小米手环安装第三方表盘的备用方案，" +
                        "如果Notify for Miband 和 AmazFaces等软件因手环固件更新不能正常同步表盘，可以试试本应用。"
            )
        )

        items.add(Category("我在各个平台的账号"))
        // The Contributor arguments are icon resource, title, description and the link the entry
        // points to.
        items.add(Contributor(
            R.drawable.ic_bilibili,
            "B站 @示例用户",
            "点击打开我的个人主页",
            "https://bilibili.example/user/10001"
        ))
        items.add(Contributor(
            R.drawable.ic_kuan,
            "酷安 @示例用户",
            "点击打开我的个人主页",
            "https://coolapk.example/u/10002"
        ))
        items.add(Contributor(
            R.mipmap.ic_aw,
            "AmazFaces @SampleUser",
            "点击查看我制作的动态动漫表盘",
            "https://amazfitwatchfaces.example/search/mi-band-6/text/SampleUser"
        ))

        items.add(Category("特别感谢"))
        items.add(Contributor(
            R.mipmap.yjc_bilibili,
            "B站 @示例好友",
            "点击打开他的个人主页",
            "https://bilibili.example/user/10003"
        ))

        // The License arguments are library name, author, license name and project URL.
        items.add(Category("开源许可证"))
        items.add(License("BRV", "liangjingkanji", "Apache Software License 2.0", "https://github.com/liangjingkanji/BRV"))
        items.add(License("StatusBar", "liangjingkanji", "Apache Software License 2.0", "https://github.com/liangjingkanji/StatusBar"))
        items.add(License("TinyPinyin", "promeG", "Apache Software License 2.0", "https://github.com/promeG/TinyPinyin"))
        items.add(License("DialogX", "kongzue", "Apache Software License 2.0", "https://github.com/kongzue/DialogX"))
        items.add(License("okhttp", "square", "Apache Software License 2.0", "https://github.com/square/okhttp"))
        items.add(License("RadiusView", "AriesHoo", "Apache Software License 2.0", "https://github.com/AriesHoo/RadiusView"))
        items.add(License("android-gif-drawable", "koral--", "MIT License", "https://github.com/koral--/android-gif-drawable"))
        items.add(License("EasyAndroid", "easyandroidgroup", "Apache Software License 2.0", "https://github.com/easyandroidgroup/EasyAndroid"))
        items.add(License("MultiType", "drakeet", "Apache Software License 2.0", "https://github.com/drakeet/MultiType"))
        items.add(License("about-page", "drakeet", "Apache Software License 2.0", "https://github.com/drakeet/about-page"))
        items.add(License("Android Open Source Project", "AOSP", "Apache Software License 2.0", "https://source.android.com/"))

    }
}
