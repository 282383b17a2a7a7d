/*
 * Medikamente-Reiter mit drei Bereichen: die aktiven Medikamente nach Gruppe, die Einnahmen eines
 * Tags mit Wochenleiste und Eintragen/Zurücknehmen, und die gespeicherten Stände des Plans.
 */
package de.valvolia.vitacare.ui.medikamente

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.daten.EinnahmeStand
import de.valvolia.vitacare.daten.Format
import de.valvolia.vitacare.daten.MedDaten
import de.valvolia.vitacare.daten.MedJson
import de.valvolia.vitacare.daten.Medikament
import de.valvolia.vitacare.ui.AppRahmen
import de.valvolia.vitacare.ui.komponenten.Etikett
import de.valvolia.vitacare.ui.komponenten.Geladen
import de.valvolia.vitacare.ui.komponenten.Gruppentitel
import de.valvolia.vitacare.ui.komponenten.Hinweis
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Kopf
import de.valvolia.vitacare.ui.komponenten.Leer
import de.valvolia.vitacare.ui.komponenten.Seite
import de.valvolia.vitacare.ui.komponenten.Symbole
import de.valvolia.vitacare.ui.komponenten.Ton
import de.valvolia.vitacare.ui.komponenten.rememberLadung
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MedikamenteSeite(rahmen: AppRahmen) {
    val context = LocalContext.current
    // This is plain remember, so the chosen tab lasts only while this composable stays in the
    // composition.
    var reiter by remember { mutableStateOf(MedReiter.AKTUELL) }
    Column {
        Kopf("Medikamente", "Plan, Einnahmen und Historie")
        Seite(abstand = 12.dp) {
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                MedReiter.entries.forEach { r ->
                    SegmentedButton(reiter == r, { reiter = r }, SegmentedButtonDefaults.itemShape(r.ordinal, MedReiter.entries.size)) {
                        Text(r.titel)
                    }
                }
            }
            when (reiter) {
                // The list loader gets rahmen.auffrischen as its key, as does the history loader
                // below.
                MedReiter.AKTUELL ->
                    Geladen(rememberLadung(rahmen.auffrischen) { MedDaten.medikamente(context) }, ComposableSingletonsMedikamente.listContent)
                MedReiter.EINNAHMEN -> Einnahmen(rahmen)
                MedReiter.HISTORIE -> Geladen(rememberLadung(rahmen.auffrischen) { MedDaten.planstaende(context) }) { staende ->
                    if (staende.isEmpty()) Karte(inhalt = ComposableSingletonsMedikamente.columnKeinStand)
                    staende.forEach { stand ->
                        Gruppentitel("Gültig ab ${Format.datum(stand.gueltigAb)}", stand.medikamente.size.toString())
                        stand.medikamente.forEach { MedikamentKarte(it) }
                    }
                }
            }
        }
    }
}

/** „Morgens · 08:00“, ohne Uhrzeit nur „Ganztägig“. */
private fun zeit(uhrzeit: LocalTime?) = MedJson.tageszeit(uhrzeit) + (uhrzeit?.let { " · ${MedJson.uhr(it)}" } ?: "")

/** Ein Medikament mit Stärke, Form, Wirkstoff, Grund, Notiz und Einnahmezeiten. */
@Composable
internal fun MedikamentKarte(m: Medikament) {
    val grau = MaterialTheme.colorScheme.onSurfaceVariant
    Karte {
        Text(m.name, style = MaterialTheme.typography.titleMedium)
        // Strength and form are joined with " · ". When both are null the result is empty, ifEmpty
        // turns it into null, and no line is drawn. For example, "5 mg" and "Tablette" give "5 mg
        // · Tablette".
        listOfNotNull(m.staerke, m.form).joinToString(" · ").ifEmpty { null }?.let { Text(it, color = grau) }
        m.wirkstoff?.let { Text("Wirkstoff: $it", style = MaterialTheme.typography.bodySmall) }
        m.grund?.let { Text("Grund: $it", style = MaterialTheme.typography.bodySmall) }
        m.notiz?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = grau) }
        m.zeiten.forEach { z ->
            Row {
                Text(zeit(z.uhrzeit), Modifier.weight(1f))
                // Empty dose or rhythm texts are dropped before joining, so a lone part has no
                // separator.
                Text(listOf(MedJson.dosis(z.dosis, z.einheit), MedJson.rhythmus(z)).filter { it.isNotEmpty() }.joinToString(" · "), color = grau)
            }
        }
    }
}

/** Die Einnahmen eines Tags; die Wochenleiste wählt den Tag, die Pfeile blättern wochenweise. */
@Composable
private fun Einnahmen(rahmen: AppRahmen) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts at today's date, taken when the page first composes.
    var datum by remember { mutableStateOf(LocalDate.now()) }
    // Steigt nach jedem Eintragen oder Zurücknehmen und lädt den Tag neu.
    var runde by remember { mutableIntStateOf(0) }
    // While a change is running, every entry and undo button is disabled.
    var arbeit by remember { mutableStateOf(false) }
    var fehler by remember { mutableStateOf<String?>(null) }
    // Changing the day or bumping runde changes the key set and reloads the day.
    val ladung = rememberLadung(rahmen.auffrischen, datum, runde) { MedDaten.tag(context, datum) }
    // Clears the old error, runs the action on IO and turns a failure into the error text. runde
    // is bumped after success and after failure, so the list always shows the stored state, and
    // only then are the buttons released.
    fun aendere(aktion: () -> Unit) {
        arbeit = true
        fehler = null
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { aktion() } }.onFailure { fehler = it.message ?: "Nicht gespeichert." }
            runde++
            arbeit = false
        }
    }
    // with(MONDAY) stays within the Monday-to-Sunday week of datum; a Sunday maps to the Monday
    // six days earlier. The strip therefore always shows the week that contains the chosen day.
    val montag = datum.with(DayOfWeek.MONDAY)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The arrows move datum by whole weeks, so the same weekday stays selected in the new
        // week.
        IconButton({ datum = datum.minusWeeks(1) }, content = ComposableSingletonsMedikamente.iconWocheDavor)
        (0L..6L).map(montag::plusDays).forEach { tag ->
            Column(
                Modifier.weight(1f).clip(MaterialTheme.shapes.small)
                    .background(if (tag == datum) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                    .clickable { datum = tag }.padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // German short names such as "Mo." are cut to two letters, giving "Mo".
                Text(tag.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.GERMAN).take(2), style = MaterialTheme.typography.labelSmall)
                Text(tag.dayOfMonth.toString(), style = MaterialTheme.typography.titleSmall)
            }
        }
        IconButton({ datum = datum.plusWeeks(1) }, content = ComposableSingletonsMedikamente.iconWocheDanach)
    }
    Gruppentitel(Format.datum(datum))
    fehler?.let { Hinweis(it, Symbole.warnung, Ton.FEHLER) }
    Geladen(ladung) { liste ->
        if (liste.isEmpty()) Karte { Leer("Keine Einnahmen an diesem Tag.") }
        // Entries are listed in ascending order of faellig.
        liste.sortedBy { it.faellig }.forEach { e ->
            val (text, ton) = when (MedJson.stand(e)) {
                EinnahmeStand.OFFEN -> "Offen" to Ton.NEUTRAL
                EinnahmeStand.UEBERFAELLIG -> "Überfällig" to Ton.WARNUNG
                EinnahmeStand.GENOMMEN -> "Genommen" to Ton.ERFOLG
                EinnahmeStand.AUSGELASSEN -> "Ausgelassen" to Ton.NEUTRAL
                EinnahmeStand.VERSAEUMT -> "Versäumt" to Ton.FEHLER
            }
            Karte {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // As-needed entries show "Bei Bedarf" instead of a time.
                        Text(if (e.bedarf) "Bei Bedarf" else zeit(e.uhrzeit), style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(listOfNotNull(e.name, e.staerke).joinToString(" "), style = MaterialTheme.typography.titleMedium)
                        Text(MedJson.dosis(e.dosis, e.einheit), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Etikett(text, ton)
                }
                // Ohne Vermerk (keine id) wird eingetragen, mit Vermerk zurückgenommen.
                val id = e.id
                // id is copied into a local so it smart-casts to non-null for nimmZurueck.
                if (id == null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The buttons pass the status strings "TAKEN" or "SKIPPED" to trageEin
                        // along with the whole entry.
                        Button({ aendere { MedDaten.trageEin(context, e, "TAKEN") } }, Modifier.weight(1f), !arbeit,
                            content = ComposableSingletonsMedikamente.rowGenommen)
                        OutlinedButton({ aendere { MedDaten.trageEin(context, e, "SKIPPED") } }, Modifier.weight(1f), !arbeit,
                            content = ComposableSingletonsMedikamente.rowAusgelassen)
                    }
                } else {
                    TextButton({ aendere { MedDaten.nimmZurueck(context, id) } }, enabled = !arbeit,
                        content = ComposableSingletonsMedikamente.textZuruecknehmen)
                }
            }
        }
    }
}
