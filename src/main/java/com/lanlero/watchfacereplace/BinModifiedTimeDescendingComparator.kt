package com.lanlero.watchfacereplace

import java.io.File

class BinModifiedTimeDescendingComparator: Comparator<MainViewModel> {
    override fun compare(o1: MainViewModel, o2: MainViewModel): Int {
        // A replaced bin is ordered by the modification time of its ".bak" backup
        val file1 = File("${o2.binPath}${if (o2.isBinReplaced) ".bak" else ""}")
        val file2 =
            File("${o1.binPath}${if (o1.isBinReplaced) ".bak" else ""}")
        return compareValues(file1.lastModified(), file2.lastModified())
    }

}
