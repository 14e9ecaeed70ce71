/*
 * Holds the application context for the utils; init must run before context is read, or lateinit
 * throws.
 */
package com.lanlero.watchfacereplace.utils

import android.content.Context

/**
 * Gives the utils the application's context.
 */
object EasyAndroid {
    lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }
}
