/*
 * Saves profile edits through KontoDaten in up to three calls: a rename only if the name changed,
 * the birth date and gender every time, then the height only when it parses and differs.
 */
package de.valvolia.vitacare.ui.mehr

import android.content.Context
import androidx.compose.runtime.MutableState
import de.valvolia.vitacare.daten.KontoDaten
import de.valvolia.vitacare.daten.Profil
import java.math.BigDecimal
import java.time.LocalDate

/**
 * Speichert das Profil; Name und Größe werden nur übertragen, wenn sie sich
 * gegenüber [d] geändert haben.
 */
internal suspend fun profilSpeichern(
    d: ProfilDaten,
    context: Context,
    name: MutableState<String>,
    geburtsdatum: MutableState<LocalDate?>,
    geschlecht: MutableState<String>,
    groesse: MutableState<String>,
) {
    // The comparison and the value sent both use the trimmed name.
    if (name.value.trim() != d.name) KontoDaten.benenne(context, name.value.trim())
    KontoDaten.speichereProfil(
        context, Profil(geburtsdatum.value, geschlecht.value)
    )
    val alt = d.groesse?.wert?.toInt()
    // Empty or non-numeric height input skips the height update entirely.
    groesse.value.toIntOrNull()?.let { neu ->
        if (alt == null || neu != alt) {
            KontoDaten.erfasse(context, "HEIGHT", BigDecimal(neu))
        }
    }
}
