/*
 * Sauerstoffgabe: die Vorgaben aus /api/oxygen, neueste zuerst, nur zum Lesen.
 */
package de.valvolia.vitacare.ui.vitalwerte

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.daten.VitalDaten
import de.valvolia.vitacare.ui.AppRahmen
import de.valvolia.vitacare.ui.komponenten.Geladen
import de.valvolia.vitacare.ui.komponenten.Kopf
import de.valvolia.vitacare.ui.komponenten.Seite
import de.valvolia.vitacare.ui.komponenten.rememberLadung

@Composable
fun SauerstoffSeite(rahmen: AppRahmen, zurueck: () -> Unit) {
    val context = LocalContext.current
    val ladung = rememberLadung(rahmen.auffrischen) { VitalDaten.sauerstoff(context) }
    Column {
        Kopf("Sauerstoffgabe", "Verordneter Durchfluss", zurueck)
        Seite(abstand = 12.dp) {
            Geladen(ladung, ComposableSingletonsVitalwerte.listSauerstoff)
        }
    }
}
