package com.lanlero.watchfacereplace

/**
 * One watch face of the list, as MainActivity.getWFData reads it from its folder.
 */
data class MainViewModel(
    var name: String,
    val id: String,
    val device: Int,
    var isBinReplaced: Boolean,
    var isNameReplaced: Boolean,
    var isPicReplaced: Boolean,
    val binPath: String,
    val picPath: String,
    val source: Int
)
