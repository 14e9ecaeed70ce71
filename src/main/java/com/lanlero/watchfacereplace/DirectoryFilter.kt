/*
 * Predicate that accepts a file only when it is a directory.
 */
package com.lanlero.watchfacereplace

import java.io.File

object DirectoryFilter: (File) -> Boolean{
    override fun invoke(file: File): Boolean {
        return file.isDirectory
    }

}
