/*
 * Orders view models in descending order by lowercased pinyin names, by swapping the two arguments
 * before comparing.
 */
package com.lanlero.watchfacereplace

import com.github.promeg.pinyinhelper.Pinyin
import java.util.Locale

class PinyinNameDescendingComparator: Comparator<MainViewModel> {
    override fun compare(o1: MainViewModel, o2: MainViewModel): Int {
        // Reading o2 first reverses the ascending order.
        val name1: String =
            Pinyin.toPinyin(o2.name, "").lowercase(Locale.ROOT)
        val name2: String =
            Pinyin.toPinyin(o1.name, "").lowercase(Locale.ROOT)
        return compareValues(name1,name2)
    }

}
