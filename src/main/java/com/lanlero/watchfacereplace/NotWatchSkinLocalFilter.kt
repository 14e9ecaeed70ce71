/*
 * Predicate that rejects any file or directory named exactly watch_skin_local.
 */
package com.lanlero.watchfacereplace

import java.io.File

object NotWatchSkinLocalFilter: (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        return file.name != "watch_skin_local"
    }

}
