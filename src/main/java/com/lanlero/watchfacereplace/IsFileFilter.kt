/*
 * Predicate that accepts only regular files, rejecting directories and missing paths.
 */
package com.lanlero.watchfacereplace

import java.io.File

object IsFileFilter: (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        return file.isFile
    }

}
