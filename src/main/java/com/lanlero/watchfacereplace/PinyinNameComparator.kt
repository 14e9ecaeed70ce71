/*
 * Orders view models in ascending order by the lowercased pinyin spelling of their names.
 */
package com.lanlero.watchfacereplace

import com.github.promeg.pinyinhelper.Pinyin
import java.util.Locale

class PinyinNameComparator: Comparator<MainViewModel> {
    override fun compare(o1: MainViewModel, o2: MainViewModel): Int {
        // The separator is empty, so syllables are joined directly before comparing.
        val name1: String =
            Pinyin.toPinyin(o1.name, "").lowercase(Locale.ROOT)
        val name2: String =
            Pinyin.toPinyin(o2.name, "").lowercase(Locale.ROOT)
        return compareValues(name1,name2)
    }

}
