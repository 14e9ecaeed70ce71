/*
 * Predicate that accepts files whose extension is exactly png, gif or jpg.
 */
package com.lanlero.watchfacereplace

import java.io.File

object ImageExtensionFilter: (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        return listOf("png","gif","jpg").contains(file.extension)
    }

}
