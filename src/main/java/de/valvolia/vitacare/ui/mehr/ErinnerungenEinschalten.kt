/*
 * Refreshes reminders through Einnahmen.aktualisiere, returning any thrown failure inside the
 * Result.
 */
package de.valvolia.vitacare.ui.mehr

import android.content.Context
import de.valvolia.vitacare.Einnahmen

internal suspend fun erinnerungenEinschalten(context: Context): Result<Unit> =
    runCatching { Einnahmen.aktualisiere(context) }
