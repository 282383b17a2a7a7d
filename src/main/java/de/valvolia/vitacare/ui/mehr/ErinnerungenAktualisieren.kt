package de.valvolia.vitacare.ui.mehr

import android.content.Context
import de.valvolia.vitacare.Einnahmen

/**
 * Bringt die Erinnerungen auf den aktuellen Stand der Einnahmen; ein Fehler
 * landet im [Result], statt geworfen zu werden.
 */
internal suspend fun erinnerungenAktualisieren(context: Context): Result<Unit> =
    runCatching { Einnahmen.aktualisiere(context) }
