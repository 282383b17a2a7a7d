/*
 * Shows the doctor-visit screen: with a null id it opens an empty form for a new visit, otherwise
 * it loads the visits, keeps the one whose id matches and fills the form with it.
 */
package de.valvolia.vitacare.ui.termine

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import de.valvolia.vitacare.daten.Arztbesuch
import de.valvolia.vitacare.daten.MedDaten
import de.valvolia.vitacare.ui.AppRahmen
import de.valvolia.vitacare.ui.komponenten.Geladen
import de.valvolia.vitacare.ui.komponenten.Kopf
import de.valvolia.vitacare.ui.komponenten.Seite
import de.valvolia.vitacare.ui.komponenten.rememberLadung

@Composable
fun ArztbesuchSeite(r: AppRahmen, id: String?, zurueck: () -> Unit) {
    val ctx = LocalContext.current
    // A null id yields an empty list, so MedDaten is not read when adding a visit.
    val ladung = rememberLadung(r.auffrischen, id) { if (id == null) emptyList() else MedDaten.arztbesuche(ctx).filter { it.id == id } }
    Column {
        Kopf(if (id == null) "Arztbesuch hinzufügen" else "Arztbesuch", "Termin dokumentieren", zurueck)
        @Suppress("UNCHECKED_CAST")
        val besuche = ladung.daten as List<Arztbesuch>?
        val besuch = besuche?.firstOrNull()
        when {
            id == null -> Formular(null, zurueck)
            // While nothing matching has loaded, or no visit has this id, Geladen shows the
            // loading state with empty content.
            besuch == null -> Seite { Geladen(ladung) { } }
            else -> Formular(besuch, zurueck)
        }
    }
}

@Composable
private fun Formular(quelle: Arztbesuch?, zurueck: () -> Unit) {

}
