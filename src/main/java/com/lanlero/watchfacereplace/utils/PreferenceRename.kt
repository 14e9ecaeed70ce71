package com.lanlero.watchfacereplace.utils

/**
 * Names the SharedPreferences file that a PreferenceSupport class is stored in.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class PreferenceRename(val value: String)
