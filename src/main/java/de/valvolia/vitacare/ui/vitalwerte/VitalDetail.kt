/*
 * Verlauf einer Messart: Zeitraum- und Kanalwahl über Diagramm, die Kurve (älteste zuerst) und die
 * Einzelwerte (neueste zuerst). Änderbare Werte lassen sich nach Rückfrage löschen, die übrigen
 * tragen ein Schloss.
 */
package de.valvolia.vitacare.ui.vitalwerte

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.daten.Diagramm
import de.valvolia.vitacare.daten.Format
import de.valvolia.vitacare.daten.Kanal
import de.valvolia.vitacare.daten.Messart
import de.valvolia.vitacare.daten.Messwert
import de.valvolia.vitacare.daten.VitalDaten
import de.valvolia.vitacare.ui.AppRahmen
import de.valvolia.vitacare.ui.Ziel
import de.valvolia.vitacare.ui.komponenten.Geladen
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Leer
import de.valvolia.vitacare.ui.komponenten.Seite
import de.valvolia.vitacare.ui.komponenten.Verlaufslinie
import de.valvolia.vitacare.ui.komponenten.nichtAenderbarSymbol
import de.valvolia.vitacare.ui.komponenten.rememberLadung
import de.valvolia.vitacare.ui.theme.zusatz
import kotlinx.coroutines.launch

/** Wählbare Zeiträume in Tagen; „Alle“ reicht hundert Jahre zurück. */
private val ZEITRAEUME = listOf(7L to "7 Tage", 30L to "30 Tage", 365L to "1 Jahr", 36500L to "Alle")

@Composable
fun VitalDetailSeite(rahmen: AppRahmen, typ: String, zurueck: () -> Unit) {
    val art = Messart.von(typ) ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Steigt nach jedem Löschen und lädt den Verlauf neu.
    val runde = remember { mutableIntStateOf(0) }
    var tage by remember { mutableLongStateOf(30L) }
    var kanal by remember { mutableStateOf<Kanal?>(null) }
    var loeschen by remember { mutableStateOf<Messwert?>(null) }
    val ladung = rememberLadung(rahmen.auffrischen, typ, runde.intValue) { VitalDaten.messwerte(context, art) }
    Column {
        KopfMitPlus(art.titel, "Verlauf · ${art.einheit}", zurueck) { rahmen.nav.geh(Ziel.WertErfassen(typ)) }
        Seite(abstand = 12.dp) {
            Geladen(ladung) { werte ->
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ZEITRAEUME.forEach { (t, text) -> FilterChip(tage == t, { tage = t }, { Text(text) }) }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(kanal == null, { kanal = null }, { Text("Alle Kanäle") })
                    Diagramm.kanaele(werte).forEach { k -> FilterChip(kanal == k, { kanal = k }, { Text(k.titel) }) }
                }
                val auswahl = Diagramm.auswahl(werte, tage, kanal)
                if (auswahl.isEmpty()) {
                    Karte { Leer("Keine Werte im gewählten Zeitraum.") }
                } else {
                    Karte {
                        Text(if (auswahl.size == 1) "1 Wert" else "${auswahl.size} Werte", style = MaterialTheme.typography.titleSmall)
                        Verlaufslinie(
                            auswahl.map { it.zeit to it.wert },
                            kanal?.let { Color(it.farbe) } ?: MaterialTheme.colorScheme.primary,
                            "Verlauf ${art.titel}",
                            160.dp,
                        )
                    }
                    Karte(padding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
                        auswahl.sortedWith(MesswertZeitAbsteigend()).forEachIndexed { i, m ->
                            if (i > 0) HorizontalDivider(color = zusatz.kontur)
                            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text("${art.wert(m.wert, m.wert2)} ${art.einheit}", style = MaterialTheme.typography.titleSmall)
                                    Text(
                                        "${Format.datumZeit(m.zeit)} · ${Kanal.von(m.kanal, m.quelle).titel}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    m.notiz?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                                }
                                if (m.aenderbar) IconButton({ loeschen = m }, content = ComposableSingletonsVitalwerte.iconLoeschen)
                                else nichtAenderbarSymbol()
                            }
                        }
                    }
                }
            }
        }
    }
    loeschen?.let { m ->
        AlertDialog(
            onDismissRequest = { loeschen = null },
            confirmButton = {
                TextButton({
                    loeschen = null
                    scope.launch { messwertLoeschenMitRunde(m, context, runde) }
                }, content = ComposableSingletonsVitalwerte.rowLoeschen)
            },
            dismissButton = { TextButton({ loeschen = null }, content = ComposableSingletonsVitalwerte.rowLoeschenAbbrechen) },
            title = ComposableSingletonsVitalwerte.textLoeschenTitel,
            text = { Text("${art.wert(m.wert, m.wert2)} ${art.einheit} vom ${Format.datumZeit(m.zeit)}") },
        )
    }
}
