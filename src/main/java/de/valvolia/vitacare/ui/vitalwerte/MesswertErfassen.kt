/*
 * Records a new measurement from the form state through KontoDaten.erfasse and returns the
 * resulting Messwert.
 */
package de.valvolia.vitacare.ui.vitalwerte

import android.content.Context
import androidx.compose.runtime.MutableState
import de.valvolia.vitacare.daten.KontoDaten
import de.valvolia.vitacare.daten.Messart
import de.valvolia.vitacare.daten.Messwert
import java.math.BigDecimal
import java.time.Instant

internal fun messwertErfassen(
    context: Context,
    hauptwert: Result<BigDecimal>,
    nebenwert: Result<BigDecimal>?,
    gemesseneZeit: Instant?,
    ausgewaehlteArt: MutableState<Messart>,
    notiz: MutableState<String>,
): Messwert {
    val typ = ausgewaehlteArt.value.typ
    val wert = hauptwert.getOrThrow()
    // A null nebenwert means no second value; a failed Result rethrows its exception.
    val zusatz = nebenwert?.getOrThrow()
    val notizText = notiz.value.ifBlank { null }
    // gemesseneZeit must be set, because a null here throws NullPointerException.
    return KontoDaten.erfasse(context, typ, wert, zusatz, gemesseneZeit!!, notizText)
}
