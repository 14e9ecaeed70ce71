/*
 * Maps fields to SharedPreferences by reflection. read copies stored values, or defaults, into the
 * fields, and apply writes String, Boolean and Int fields back. Both go through
 * EasyAndroid.context, so EasyAndroid.init must have run first.
 */
package com.lanlero.watchfacereplace.utils

import android.content.Context
import java.lang.reflect.Modifier

/**
 * Each field of a subclass is one preference, stored under the field's name in the file that
 * @PreferenceRename names (the class name without it).
 */
abstract class PreferenceSupport {
    /**
     * Only fields the subclass itself declares count, private ones included; static fields are
     * skipped.
     */
    private val fields
        get() = javaClass.declaredFields
            .filter { !Modifier.isStatic(it.modifiers) }
            .onEach { it.isAccessible = true }

    private val preferences
        get() = EasyAndroid.context.getSharedPreferences(
            javaClass.getAnnotation(PreferenceRename::class.java)?.value ?: javaClass.name,
            Context.MODE_PRIVATE
        )

    /**
     * Reads every field again; a field whose key is absent gets the value that [defaults] holds.
     */
    internal fun read(defaults: PreferenceSupport) {
        val stored = preferences.all
        for (f in fields) {
            // Field.set throws if the stored value's type differs from the field's.
            f.set(this, stored[f.name] ?: f.get(defaults))
        }
    }

    /**
     * Stores every field.
     */
    fun apply() {
        val editor = preferences.edit()
        for (f in fields) {
            // Only String, Boolean and Int values go into the edit; a field of any other type is
            // left as stored before.
            when (val v = f.get(this)) {
                is String -> editor.putString(f.name, v)
                is Boolean -> editor.putBoolean(f.name, v)
                is Int -> editor.putInt(f.name, v)
            }
        }
        // apply writes to disk in the background, but an immediate read already sees the new
        // values.
        editor.apply()
    }
}
