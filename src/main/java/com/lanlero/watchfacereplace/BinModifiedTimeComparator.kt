package com.lanlero.watchfacereplace

import java.io.File

/**
 * A missing file reads 0 from lastModified, so it sorts before every existing file.
 */
class BinModifiedTimeComparator<T>: Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // A replaced bin is ordered by the modification time of its ".bak" backup
        val file1 = File("${(o1 as MainViewModel).binPath}${if (o1.isBinReplaced) ".bak" else ""}")
        val file2 =
            File("${(o2 as MainViewModel).binPath}${if (o2.isBinReplaced) ".bak" else ""}")
        return compareValues(file1.lastModified(), file2.lastModified())
    }

}
