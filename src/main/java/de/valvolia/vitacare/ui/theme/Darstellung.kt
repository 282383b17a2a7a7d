/*
 * Reads and writes the user's Farbschema in a private SharedPreferences file, storing it by its
 * enum name under a single key.
 */
package de.valvolia.vitacare.ui.theme

import android.content.Context
import android.content.SharedPreferences

/**
 * Secondary app preferences: currently just the user's chosen color scheme.
 */
object Darstellung {

    private const val DATEI = "vitacare-einstellungen"

    /**
     * A missing key yields SYSTEM, and a stored name that matches no constant makes valueOf throw,
     * which also falls back to SYSTEM.
     */
    fun farbschema(context: Context): Farbschema = runCatching {
        Farbschema.valueOf(prefs(context).getString("farbschema", null) ?: Farbschema.SYSTEM.name)
    }.getOrDefault(Farbschema.SYSTEM)

    fun setzeFarbschema(context: Context, schema: Farbschema) {
        prefs(context).edit().putString("farbschema", schema.name).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(DATEI, Context.MODE_PRIVATE)
}
