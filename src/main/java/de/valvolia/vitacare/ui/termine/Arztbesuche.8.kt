/*
 * A Compose form for recording a doctor's visit, used either to create a new one (arztbesuch null)
 * or to edit an existing one. Each input lives in its own remembered state, seeded from the given
 * arztbesuch or from defaults. Saving runs in a coroutine: TerminJson.arztbesuch builds a record
 * from that state, TerminJson.pruefe checks it, and only an empty error map leads on to saving,
 * the optional calendar entry and onFertig. The date, time and delete dialogs are drawn after the
 * page, steered by the picker and loeschen flags.
 */
package de.valvolia.vitacare.ui.termine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.daten.Arztbesuch
import de.valvolia.vitacare.daten.Format
import de.valvolia.vitacare.daten.TerminJson
import de.valvolia.vitacare.ui.komponenten.DatumDialog
import de.valvolia.vitacare.ui.komponenten.Feld
import de.valvolia.vitacare.ui.komponenten.Hauptknopf
import de.valvolia.vitacare.ui.komponenten.Hinweis
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Nebenknopf
import de.valvolia.vitacare.ui.komponenten.Seite
import de.valvolia.vitacare.ui.komponenten.Symbole
import de.valvolia.vitacare.ui.komponenten.Ton
import de.valvolia.vitacare.ui.komponenten.UhrzeitDialog
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Shortcut suggestions; tapping one replaces the specialty text with exactly this string.
 */
private val FACHRICHTUNGEN = listOf(
    "Allgemeinmedizin", "Kardiologie", "Pneumologie", "Innere Medizin", "Zahnmedizin", "Orthopädie",
)

@Composable
private fun Chip(
    text: String, ausgewaehlt: Boolean, klick: () -> Unit
) {
    FilterChip(selected = ausgewaehlt, onClick = klick, label = { Text(text) })
}

/** Formular fuer Neuanlage (arztbesuch == null) oder Bearbeiten. */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun Formular(
    arztbesuch: Arztbesuch?,
    onFertig: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // remember has no key, so the arztbesuch values are read only on first composition; passing
    // another arztbesuch to the same instance later leaves the fields unchanged.
    var praxis by remember { mutableStateOf(arztbesuch?.practitioner.orEmpty()) }
    var fachrichtung by remember { mutableStateOf(arztbesuch?.specialty.orEmpty()) }
    // ARTEN holds (value, label) pairs, and a new entry starts with the value of the first pair.
    var art by remember { mutableStateOf(arztbesuch?.type ?: TerminJson.ARTEN.first().first) }
    // Kept as ISO text such as "2024-05-03", which LocalDate.toString produces and LocalDate.parse
    // reads back for display.
    var datum by remember { mutableStateOf(arztbesuch?.visitDate ?: LocalDate.now().toString()) }
    // An empty string means all day, with no time set.
    var uhrzeit by remember { mutableStateOf(arztbesuch?.visitTime.orEmpty()) }
    // An empty string means a one-day visit with no end date.
    var bis by remember { mutableStateOf(arztbesuch?.endDate.orEmpty()) }
    var anlass by remember { mutableStateOf(arztbesuch?.reason.orEmpty()) }
    var notizen by remember { mutableStateOf(arztbesuch?.notes.orEmpty()) }
    var kalender by remember { mutableStateOf(false) }
    // Field key (for example "practitioner") mapped to its message from pruefe, replaced on each
    // save attempt.
    var fehlerFelder by remember { mutableStateOf(emptyMap<String, String>()) }
    // General error text from an exception during saving, shown as a warning above the save
    // button.
    var fehler by remember { mutableStateOf<String?>(null) }
    // True while the save coroutine runs and drives the button's loading state.
    var speichert by remember { mutableStateOf(false) }
    // "datum", "uhr" oder "bis": welcher Auswahldialog gerade offen ist
    var picker by remember { mutableStateOf<String?>(null) }
    // True while the delete confirmation dialog is open.
    var loeschen by remember { mutableStateOf(false) }

    Seite {
        Hinweis(
            "Erfasse anstehende oder vergangene Konsultationen für deine Gesundheitshistorie.",
            "Termin dokumentieren",
            Symbole.Termin,
        )

        Feld(
            "Praxis oder Name der Ärztin / des Arztes",
            praxis,
            { praxis = it.take(120) },
            platzhalter = "Dr. med. Anna Muster",
            fehler = fehlerFelder["practitioner"],
            icon = Symbole.person,
        )

        Feld(
            "Fachrichtung",
            fachrichtung,
            { fachrichtung = it.take(120) },
            platzhalter = "z. B. Kardiologie",
            fehler = fehlerFelder["specialty"],
            icon = Symbole.Arztbesuche,
        )
        // The chips wrap onto further lines when they do not fit one row.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FACHRICHTUNGEN.forEach { name ->
                Chip(name, fachrichtung == name) {
                    fachrichtung = name
                    // A specialty chip moves a HOSPITAL visit back to the first type; bis keeps
                    // its value even though its field is then hidden.
                    if (art == "HOSPITAL") art = TerminJson.ARTEN.first().first
                }
            }
        }

        Text("Art", style = MaterialTheme.typography.bodyMedium)

        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // index and ARTEN.size let itemShape round only the outer ends of the first and last
            // segments.
            TerminJson.ARTEN.forEachIndexed { index, (wert, beschriftung) ->
                SegmentedButton(
                    selected = art == wert,
                    onClick = { art = wert },
                    shape = SegmentedButtonDefaults.itemShape(index, TerminJson.ARTEN.size),
                ) { Text(beschriftung, maxLines = 1, style = MaterialTheme.typography.labelMedium) }
            }
        }

        // Datum und Uhrzeit sind schreibgeschuetzt und werden ueber die Auswahldialoge gesetzt
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Feld(
                "Datum *",
                Format.datum(LocalDate.parse(datum)),
                {},
                modifier = Modifier.weight(1f),
                fehler = fehlerFelder["visitDate"],
                nurLesen = true,
                rechts = {
                    IconButton({ picker = "datum" }) { Icon(Symbole.Kalender, "Datum waehlen") }
                },
            )
            Feld(
                "Uhrzeit",
                if (uhrzeit.isBlank()) "ganztägig" else uhrzeit.take(5),
                {},
                modifier = Modifier.weight(1f),
                nurLesen = true,
                rechts = {
                    IconButton({ picker = "uhr" }) { Icon(Symbole.Uhr, "Uhrzeit waehlen") }
                },
            )
        }
        // Offered only once a time is set; clearing it makes the visit all day again.
        if (uhrzeit.isNotBlank()) {
            TextButton({ uhrzeit = "" }) { Text("Uhrzeit entfernen") }
        }

        // The end-date field exists only for the HOSPITAL type.
        if (art == "HOSPITAL") {
            Feld(
                "Bis (bei Aufenthalten)",
                if (bis.isBlank()) "eintägig" else Format.datum(LocalDate.parse(bis)),
                {},
                fehler = fehlerFelder["endDate"],
                nurLesen = true,
                rechts = {
                    IconButton({ picker = "bis" }) { Icon(Symbole.Kalender, "Enddatum waehlen") }
                },
            )
        }

        Feld(
            "Anlass & Vorbereitung",
            anlass,
            { anlass = it.take(300) },
            platzhalter = "z. B. Jahreskontrolle mit Ruhe-EKG",
            fehler = fehlerFelder["reason"],
            zeilen = 2,
        )
        Feld(
            "Befunde & Notizen",
            notizen,
            { notizen = it.take(2_000) },
            platzhalter = "optional",
            fehler = fehlerFelder["notes"],
            zeilen = 3,
        )

        Karte {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Symbole.KalenderPlus, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("Im Kalender eintragen", style = MaterialTheme.typography.titleSmall)
                    Text(
                        "Nach dem Speichern öffnet sich der Kalender des Handys",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Only records the choice; the calendar is opened after a successful save.
                Checkbox(kalender, { kalender = it })
            }
        }

        // Shown only when fehler is non-null, that is after a save threw.
        fehler?.let { ungueltig ->
            Hinweis(ungueltig, icon = Symbole.Warnung, ton = Ton.FEHLER)
        }

        Hauptknopf(
            "Speichern",
            icon = Symbole.Haken,
            laedt = speichert,
            onClick = {
                scope.launch {
                    // The loading state and cleared error are set before any work, so an earlier
                    // message disappears on a new attempt.
                    speichert = true
                    fehler = null
                    try {
                        val termin = TerminJson.arztbesuch(
                            art = art,
                            datum = datum,
                            uhrzeit = uhrzeit,
                            bis = bis,
                            praxis = praxis,
                            fachrichtung = fachrichtung,
                            anlass = anlass,
                            notizen = notizen,
                        )
                        // Validation runs on the built record; a non-empty map leaves the form
                        // open with per-field messages and skips saving.
                        fehlerFelder = TerminJson.pruefe(termin)
                        if (fehlerFelder.isEmpty()) {
                            // The original arztbesuch, null when new, is passed along with the new
                            // record.
                            TerminJson.speichern(context, termin, arztbesuch)
                            // Runs only after speichern returns, so a failed save adds no calendar
                            // entry.
                            if (kalender) TerminJson.kalenderEintragen(context, termin)
                            onFertig()
                        }
                    } catch (e: Exception) {
                        // Uses the exception message, or the fallback text when it is null or
                        // blank.
                        fehler = e.message.orEmpty()
                            .ifBlank { "Bitte prüfen Sie die eingetragenen Daten." }
                    } finally {
                        // Runs after success, a validation failure or an exception, so the button
                        // never stays in its loading state.
                        speichert = false
                    }
                }
            },
        )

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            // Leaves without saving; edits in local state are simply dropped.
            TextButton(onFertig) { Text("Abbrechen") }
        }

        // Deleting is offered only when an existing visit is being edited.
        if (arztbesuch != null) {
            Nebenknopf(
                "Termin löschen",
                icon = Symbole.Papierkorb,
                farbe = MaterialTheme.colorScheme.error,
                onClick = { loeschen = true },
            )
        }
    }

    // Only one dialog can be open because picker holds a single key; confirming stores the value
    // and closes it, dismissing just closes it.
    when (picker) {
        "datum" -> DatumDialog(datum, { datum = it; picker = null }, { picker = null })
        "bis" -> DatumDialog(bis.ifBlank { datum }, { bis = it; picker = null }, { picker = null })
        "uhr" -> UhrzeitDialog(uhrzeit, { uhrzeit = it; picker = null }, { picker = null })
    }

    // arztbesuch is checked again so it can be used as non-null inside the dialog.
    if (loeschen && arztbesuch != null) {
        AlertDialog(
            onDismissRequest = { loeschen = false },
            title = { Text("Termin löschen?") },
            confirmButton = {
                TextButton({
                    // The dialog closes at once, and onFertig runs only after loeschen has
                    // returned.
                    loeschen = false
                    scope.launch {
                        TerminJson.loeschen(context, arztbesuch)
                        onFertig()
                    }
                }) { Text("Löschen") }
            },
            dismissButton = { TextButton({ loeschen = false }) { Text("Abbrechen") } },
        )
    }
}
