/*
 * Erfassung eines Werts von Hand: Messart, Wert (beim Blutdruck zwei), Datum, Uhrzeit und Notiz.
 * Messart.pruefe prüft am Feld; messwertSpeichern sendet und geht bei Erfolg zurück, Fehler des
 * Servers stehen an ihrem Feld.
 */
package de.valvolia.vitacare.ui.vitalwerte

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.daten.Format
import de.valvolia.vitacare.daten.Messart
import de.valvolia.vitacare.ui.AppRahmen
import de.valvolia.vitacare.ui.komponenten.DatumDialog
import de.valvolia.vitacare.ui.komponenten.Feld
import de.valvolia.vitacare.ui.komponenten.Hauptknopf
import de.valvolia.vitacare.ui.komponenten.Hinweis
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Kopf
import de.valvolia.vitacare.ui.komponenten.Seite
import de.valvolia.vitacare.ui.komponenten.Symbole
import de.valvolia.vitacare.ui.komponenten.Ton
import de.valvolia.vitacare.ui.komponenten.UhrzeitDialog
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.launch

@Composable
fun WertErfassenSeite(rahmen: AppRahmen, typ: String?, zurueck: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val ausgewaehlteArt = remember { mutableStateOf(Messart.von(typ) ?: Messart.SPO2) }
    val art = ausgewaehlteArt.value
    var haupt by remember { mutableStateOf("") }
    var neben by remember { mutableStateOf("") }
    var datum by remember { mutableStateOf(LocalDate.now().toString()) }
    var uhrzeit by remember { mutableStateOf(Format.uhrzeit(Instant.now())) }
    // "datum" oder "uhr": welcher Auswahldialog offen ist.
    var auswahl by remember { mutableStateOf<String?>(null) }
    // Nach dem ersten Speicherversuch zeigen auch leere Felder ihren Fehler.
    var versucht by remember { mutableStateOf(false) }
    val notiz = remember { mutableStateOf("") }
    val feldFehler = remember { mutableStateOf(emptyMap<String, String>()) }
    val formularFehler = remember { mutableStateOf<String?>(null) }
    val arbeitet = remember { mutableStateOf(false) }
    val hauptwert = art.pruefe(haupt)
    val nebenwert = if (art.paar) art.pruefe(neben, zweiter = true) else null
    fun fehler(feld: String, text: String, wert: Result<BigDecimal>?) =
        feldFehler.value[feld] ?: wert?.exceptionOrNull()?.message?.takeIf { versucht || text.isNotEmpty() }
    Column {
        Kopf("Wert erfassen", art.titel, zurueck)
        Seite {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Messart.entries.forEach { a -> FilterChip(a == art, { ausgewaehlteArt.value = a }, { Text(a.kurz) }) }
            }
            feldFehler.value["type"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Feld(
                if (art.paar) "Systolisch (${art.einheit})" else "${art.titel} (${art.einheit})", haupt, { haupt = it },
                fehler = fehler("value", haupt, hauptwert), tastatur = KeyboardType.Decimal,
            )
            if (art.paar) {
                Feld("Diastolisch (${art.einheit})", neben, { neben = it },
                    fehler = fehler("value2", neben, nebenwert), tastatur = KeyboardType.Decimal)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Feld("Datum", Format.datum(LocalDate.parse(datum)), {}, Modifier.weight(1f),
                    fehler = feldFehler.value["measuredAt"], nurLesen = true,
                    rechts = { IconButton({ auswahl = "datum" }, content = ComposableSingletonsVitalwerte.iconDatum) })
                Feld("Uhrzeit", uhrzeit, {}, Modifier.weight(1f), nurLesen = true,
                    rechts = { IconButton({ auswahl = "uhr" }, content = ComposableSingletonsVitalwerte.iconUhrzeit) })
            }
            Feld("Notiz", notiz.value, { notiz.value = it }, fehler = feldFehler.value["note"], zeilen = 3)
            Karte(inhalt = ComposableSingletonsVitalwerte.columnStandardEingabe)
            formularFehler.value?.let { Hinweis(it, Symbole.warnung, Ton.FEHLER) }
            Hauptknopf("Speichern", Symbole.OK, laedt = arbeitet.value) {
                versucht = true
                if (hauptwert.isFailure || nebenwert?.isFailure == true) return@Hauptknopf
                arbeitet.value = true
                feldFehler.value = emptyMap()
                formularFehler.value = null
                val zeit = LocalDate.parse(datum).atTime(LocalTime.parse(uhrzeit)).atZone(ZoneId.systemDefault()).toInstant()
                scope.launch {
                    messwertSpeichern(zurueck, context, hauptwert, nebenwert, zeit, ausgewaehlteArt, notiz,
                        feldFehler, formularFehler, arbeitet)
                }
            }
        }
    }
    when (auswahl) {
        "datum" -> DatumDialog(datum, { datum = it; auswahl = null }, { auswahl = null })
        "uhr" -> UhrzeitDialog(uhrzeit, { uhrzeit = it; auswahl = null }, { auswahl = null })
    }
}
