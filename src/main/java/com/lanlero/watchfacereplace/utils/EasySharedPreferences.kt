/*
 * load returns the cached instance for a class, creating it on first use, after refilling all of
 * its fields from storage. A second, fresh instance supplies the defaults for absent keys, so each
 * class needs a no-argument constructor.
 */
package com.lanlero.watchfacereplace.utils

/**
 * Keeps one instance of each PreferenceSupport class and fills its fields from storage at each load.
 */
object EasySharedPreferences {
    private val instances = HashMap<Class<*>, PreferenceSupport>()

    fun <T : PreferenceSupport> load(clazz: Class<T>): T {
        val instance = clazz.cast(instances.getOrPut(clazz) { clazz.getDeclaredConstructor().newInstance() })!!
        instance.read(clazz.getDeclaredConstructor().newInstance())
        return instance
    }
}
