/*
 * Shows the doctor visits and lets the user hand a visit to the calendar app. Visits come from
 * MedDaten through rememberLadung; ArztbesucheInhalt below draws the list.
 */
package de.valvolia.vitacare.ui.termine

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.daten.Arztbesuch
import de.valvolia.vitacare.daten.Format
import de.valvolia.vitacare.daten.MedDaten
import de.valvolia.vitacare.daten.MedJson
import de.valvolia.vitacare.daten.TerminJson
import de.valvolia.vitacare.ui.AppRahmen
import de.valvolia.vitacare.ui.Ziel
import de.valvolia.vitacare.ui.komponenten.Etikett
import de.valvolia.vitacare.ui.komponenten.Feld
import de.valvolia.vitacare.ui.komponenten.Geladen
import de.valvolia.vitacare.ui.komponenten.Gruppentitel
import de.valvolia.vitacare.ui.komponenten.Hauptknopf
import de.valvolia.vitacare.ui.komponenten.Hinweis
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Kopf
import de.valvolia.vitacare.ui.komponenten.Ladung
import de.valvolia.vitacare.ui.komponenten.Leer
import de.valvolia.vitacare.ui.komponenten.Nebenknopf
import de.valvolia.vitacare.ui.komponenten.Seite
import de.valvolia.vitacare.ui.komponenten.Symbole
import de.valvolia.vitacare.ui.komponenten.Ton
import de.valvolia.vitacare.ui.komponenten.rememberLadung
import de.valvolia.vitacare.ui.theme.zusatz
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shortcut suggestions; tapping one replaces the specialty text with exactly this string.
 */
private val FACHRICHTUNGEN = listOf(
    "Allgemeinmedizin",
    "Kardiologie",
    "Pneumologie",
    "Innere Medizin",
    "Zahnmedizin",
    "Orthopädie",
)

// Oeffnet die Kalender-App mit einem vorausgefuellten Termin; false, wenn
// keine App das Einfuegen annimmt.
fun inKalender(context: Context, b: Arztbesuch): Boolean {
    // The begin and end times come from the device's default time zone, so the same visit can map
    // to different instants on devices set to other zones.
    val eintrag = TerminJson.kalender(b, ZoneId.systemDefault())
    // ACTION_INSERT on the events URI opens the calendar app's prefilled editor; this code writes
    // nothing to the calendar itself.
    val intent = Intent(Intent.ACTION_INSERT)
        .setData(CalendarContract.Events.CONTENT_URI)
        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eintrag.beginn)
        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eintrag.ende)
        .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, eintrag.ganztaegig)
        .putExtra(CalendarContract.Events.TITLE, eintrag.titel)
        .putExtra(CalendarContract.Events.DESCRIPTION, eintrag.beschreibung)
    // True only means an activity was started, not that the user saved the event.
    return try {
        context.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        // startActivity throws ActivityNotFoundException when no app handles the intent; this is
        // reported as false instead of crashing.
        false
    }
}

@Composable
fun ArztbesucheSeite(rahmen: AppRahmen, zurueck: () -> Unit) {
    val context = LocalContext.current
    val ladung = rememberLadung(rahmen.auffrischen) {
        MedDaten.arztbesuche(context)
    }

    val kalenderFehlt = remember { mutableStateOf(false) }
    val fach = rememberSaveable { mutableStateOf<String?>(null) }
    // Read again on every recomposition and passed down, so the filter reruns once the
    // date changes.
    val heute = LocalDate.now()

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Kopf("Arztbesuche", "Termine und Befundnotizen", zurueck)

        Seite(abstand = 12.dp) {
            ArztbesucheInhalt(rahmen, ladung, kalenderFehlt, fach, heute, context)
        }
    }
}

/*
 * Builds the body of the doctor-visits screen: an add button, an optional calendar warning, and
 * then, once the visits have loaded, group filter chips plus lists of upcoming and past visits.
 * The selected group and the calendar-missing flag live in MutableState owned by the caller, so a
 * chip tap or a failed calendar call triggers recomposition and reruns the filtering. Passing null
 * to ArztbesuchBearbeiten creates a new visit, and passing an id edits that visit.
 */
@Composable
private fun ColumnScope.ArztbesucheInhalt(
    rahmen: AppRahmen,
    ladung: Ladung<List<Arztbesuch>>,
    kalenderFehlt: MutableState<Boolean>,
    fach: MutableState<String?>,
    heute: LocalDate,
    context: Context,
) {
    Hauptknopf("Arztbesuch hinzufügen", symbol = Symbole.plus) { rahmen.nav.geh(Ziel.ArztbesuchBearbeiten(null)) }
    // Only a failed calendar call below sets this flag to true, and nothing here resets it, so the
    // hint stays visible once it appears.
    if (kalenderFehlt.value) {
        Hinweis("Auf diesem Handy ist keine Kalender-App eingerichtet.", symbol = Symbole.warnung, ton = Ton.WARNUNG)
    }
    Geladen(ladung) { alle ->
        val gruppen = alle.map(::gruppe).distinct().sorted()
        // Ein Filter, dessen Gruppe nicht mehr vorkommt, gilt als "Alle Termine".
        val gewaehlt = fach.value?.takeIf { it in gruppen }
        if (gruppen.size > 1) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip("Alle Termine", gewaehlt == null) { fach.value = null }
                gruppen.forEach { name -> Chip(name, gewaehlt == name) { fach.value = name } }
            }
        }
        // A null filter keeps every visit; otherwise the visit's derived group must exactly match
        // the selected chip name.
        val passende =
            alle
                .filter { a -> gewaehlt == null || gruppe(a) == gewaehlt }
        // Aufteilen in anstehende und vergangene Termine
        val (offen, vergangen) = passende.partition { TerminJson.anstehend(it, heute) }

        Gruppentitel("Anstehende Termine", if (offen.size == 1) "1 geplant" else "${offen.size} geplant")
        if (offen.isEmpty()) Karte { Leer("Keine anstehenden Termine.", Symbole.termin) }
        // A missing time counts as LocalTime.MIN, so an untimed visit sorts before a 08:00 visit
        // on the same day.
        offen.sortedWith(compareBy({ it.datum }, { it.uhrzeit ?: LocalTime.MIN })).forEach { b ->
            TerminKarte(
                b,
                heute,
                { rahmen.nav.geh(Ziel.ArztbesuchBearbeiten(b.id)) },
                { if (!inKalender(context, b)) kalenderFehlt.value = true },
            )
        }
        Gruppentitel("Vergangene Termine", if (vergangen.size == 1) "1 Eintrag" else "${vergangen.size} Einträge")
        if (vergangen.isEmpty()) {
            Karte { Leer("Hier erscheinen Termine, die bereits stattgefunden haben.", Symbole.uhr) }
        } else {
            Karte(padding = PaddingValues(16.dp, 4.dp)) {
                // Past visits are sorted by date only, newest first, and a divider goes before
                // every row except the first.
                vergangen.sortedByDescending { it.datum }.forEachIndexed { index, a ->
                    if (index > 0) HorizontalDivider(color = zusatz.kontur)
                    VergangenZeile(a) { rahmen.nav.geh(Ziel.ArztbesuchBearbeiten(a.id)) }
                }
            }
        }
    }
}

/**
 * A specialty of only spaces counts as missing and falls back to the label for art, while
 * "Kardiologie " is trimmed to "Kardiologie".
 */
private fun gruppe(b: Arztbesuch): String = b.fach?.trim()?.takeIf { it.isNotEmpty() } ?: TerminJson.art(b.art)

/**
 * Colours the selected state with the theme's primary and onPrimary.
 */
@Composable
private fun Chip(text: String, gewaehlt: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = gewaehlt,
        onClick = onClick,
        label = { Text(text) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = MaterialTheme.colorScheme.primary,
            selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
        )
    )
}

/*
 * Renders one doctor visit as a stateless card, with a colored date badge, a header line, a
 * relative-time hint, a group label, the practice and visit kind, an optional reason section and
 * two buttons. Values flow from the Arztbesuch fields through the Format, MedJson and TerminJson
 * helpers straight into Text, and clicks are only reported through the two callbacks.
 */
/**
 * The relative hint is computed against the heute argument, not the system clock, so the caller
 * chooses the reference day.
 */
@Composable
fun TerminKarte(
  besuch: Arztbesuch,
  heute: LocalDate,
  onEdit: () -> Unit,
  onKalender: () -> Unit,
) =
  Karte {
    Row(verticalAlignment = Alignment.Top) {
      // Datums-Kasten farbig
      Column(
        Modifier.clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.primaryContainer).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // The month name uses the German abbreviation, uppercased; removeSuffix drops a trailing
        // period when the abbreviation has one and otherwise leaves the text unchanged.
        Text(besuch.datum.format(DateTimeFormatter.ofPattern("MMM", Locale.GERMAN)).uppercase().removeSuffix("."), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onPrimaryContainer)
        Text("${besuch.datum.dayOfMonth}", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onPrimaryContainer)
      }
      Spacer(Modifier.width(14.dp))
      // The weight lets this column take all remaining width, which pushes the Etikett to the
      // right edge.
      Column(Modifier.weight(1f)) {
        // The header is built from optional parts: a null uhrzeit or bis adds an empty string, so
        // a visit with only a date shows just the formatted date.
        Text(Format.datum(besuch.datum) + (besuch.uhrzeit?.let { " · ${MedJson.uhr(it)} Uhr" } ?: "") + (besuch.bis?.let { " bis ${Format.datum(it)}" } ?: ""), style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
          Icon(Symbole.uhr, null, Modifier.size(14.dp), tint = zusatz.erfolg); Spacer(Modifier.width(4.dp))
          Text(TerminJson.abstand(besuch.datum, heute), style = MaterialTheme.typography.bodySmall, color = zusatz.erfolg)
        }
      }
      Etikett(gruppe(besuch), Ton.AKZENT)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(Symbole.arztbesuche, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary); Spacer(Modifier.width(8.dp))
      Column {
        // When praxis is null the visit kind becomes the title, so the kind then appears in both
        // this line and the one below.
        Text(besuch.praxis ?: TerminJson.art(besuch.art), style = MaterialTheme.typography.titleMedium)
        Text(TerminJson.art(besuch.art) + (besuch.fach?.let { " · $it" } ?: ""), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
      }
    }
    // Anlass mit Überschrift in Warnfarbe, nur wenn vorhanden
    besuch.anlass?.let {
      Text("ANLASS & VORBEREITUNG", style = MaterialTheme.typography.labelSmall, color = zusatz.warnung)
      Text(it, style = MaterialTheme.typography.bodyMedium)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // Both buttons use equal weight and share the row width evenly; Details reports through
      // onEdit.
      Nebenknopf("Details", Modifier.weight(1f), Symbole.auge, onClick = onEdit)
      Nebenknopf("In Kalender", Modifier.weight(1f), Symbole.kalenderPlus, onClick = onKalender)
    }
  }

/*
 * Draws one list row for a past doctor visit. A decorative check icon sits on the left, a text
 * column fills the middle, and an icon button on the right calls the caller's oeffnen callback.
 * The row holds no state of its own.
 */
@Composable
private fun VergangenZeile(arztbesuch: Arztbesuch, oeffnen: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            Symbole.OK,
            null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the column all width left over after the icon and button, so the button
        // stays at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            // When uhrzeit is null only the formatted date shows; otherwise " · ", the time from
            // MedJson.uhr and " Uhr" are appended.
            Text(
                Format.datum(arztbesuch.datum) + arztbesuch.uhrzeit.let { u ->
                    if (u == null) "" else " · ${MedJson.uhr(u)} Uhr"
                },
                style = MaterialTheme.typography.titleSmall,
            )
            // listOfNotNull drops a null praxis or gruppe result. If both are null, this line
            // renders empty.
            Text(
                listOfNotNull(arztbesuch.praxis, gruppe(arztbesuch)).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Notizen haben Vorrang, sonst wird der Anlass gezeigt
            (arztbesuch.notizen ?: arztbesuch.anlass)?.let {
                // maxLines = 2 cuts long notes off after two lines.
                Text("Notiz: $it", maxLines = 2, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Only this button opens the details; the row itself has no click handler.
        IconButton(onClick = oeffnen) {
            Icon(
                Symbole.mehr,
                contentDescription = "Details anzeigen",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/*
 * Shows the doctor-visit screen: with a null id it opens an empty form for a new visit, otherwise
 * it loads the visits, keeps the one whose id matches and fills the form with it.
 */
@Composable
fun ArztbesuchSeite(rahmen: AppRahmen, id: String?, zurueck: () -> Unit) {
    val context = LocalContext.current
    // A null id yields an empty list, so MedDaten is not read when adding a visit.
    val ladung = rememberLadung(rahmen.auffrischen, id) { if (id == null) emptyList() else MedDaten.arztbesuche(context).filter { it.id == id } }
    Column {
        Kopf(if (id == null) "Arztbesuch hinzufügen" else "Arztbesuch", "Termin dokumentieren", zurueck)
        val besuch = ladung.daten?.firstOrNull()
        when {
            id == null -> Formular(null, zurueck)
            // While nothing matching has loaded, or no visit has this id, Geladen shows the
            // loading state with empty content.
            besuch == null -> Seite { Geladen(ladung) { } }
            else -> Formular(besuch, zurueck)
        }
    }
}

/*
 * Shows a form for creating or editing a doctor's visit. Every field lives as a string in saveable
 * state, created here and passed to FormularFelder, which renders and changes it. The single
 * picker value chooses which date or time dialog sits on top of the page, so only one can be open
 * at a time. Picker results are written back into the same state holders. The delete confirmation
 * appears only when an existing visit b was passed in.
 */
/** Formular zum Anlegen oder Bearbeiten eines Arztbesuchs, mit Datums-, Uhrzeit- und Löschdialog. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Formular(b: Arztbesuch?, zurueck: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Values are kept as strings so rememberSaveable can restore them after recreation. With b
    // null every field starts blank except the type and the date.
    val praxis = rememberSaveable { mutableStateOf(b?.praxis ?: "") }
    val fach = rememberSaveable { mutableStateOf(b?.fach ?: "") }
    // A new entry starts with type "SPECIALIST".
    val art = rememberSaveable { mutableStateOf(b?.art ?: "SPECIALIST") }
    // A new entry starts with today's date, stored as an ISO string that LocalDate.parse below
    // reads back.
    val datum = rememberSaveable { mutableStateOf((b?.datum ?: LocalDate.now()).toString()) }
    val uhrzeit = rememberSaveable { mutableStateOf(b?.uhrzeit?.toString() ?: "") }
    val bis = rememberSaveable { mutableStateOf(b?.bis?.toString() ?: "") }
    val anlass = rememberSaveable { mutableStateOf(b?.anlass ?: "") }
    val notizen = rememberSaveable { mutableStateOf(b?.notizen ?: "") }
    // Set once from whether b was null when the form first opened.
    val istNeu = rememberSaveable { mutableStateOf(b == null) }
    // Errors, the message and the saving flag use plain remember, so they reset to empty, null and
    // false after recreation while the field values survive.
    val fehler = remember { mutableStateOf(emptyMap<String, String>()) }
    val meldung = remember { mutableStateOf<String?>(null) }
    val speichert = remember { mutableStateOf(false) }
    // Welcher Auswahldialog offen ist: "datum", "bis", "uhr" oder keiner
    val picker = remember { mutableStateOf<String?>(null) }
    val loeschenDialog = remember { mutableStateOf(false) }

    Seite {
        FormularFelder(
            praxis, fach, uhrzeit, anlass, notizen, art, datum, bis, scope, context, b, istNeu,
            zurueck, fehler, picker, meldung, speichert, loeschenDialog
        )
    }

    // The dialog branch is chosen by the key in picker, so setting picker to null closes whichever
    // dialog is open.
    when (picker.value) {
        "datum", "bis" -> {
            // For "bis" the dialog starts on the stored end date, or on the visit date if that is
            // blank. The date is turned into millis at UTC midnight, and the confirm handler
            // converts back in UTC, so the chosen day is returned unchanged.
            val datumState = rememberDatePickerState(
                initialSelectedDateMillis = LocalDate.parse(
                    if (picker.value == "bis" && bis.value.isNotBlank()) bis.value else datum.value
                ).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            )
            DatePickerDialog(
                onDismissRequest = { picker.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        datumState.selectedDateMillis?.let { millis ->
                            val gewaehlt = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString()
                            if (picker.value == "bis") bis.value = gewaehlt else datum.value = gewaehlt
                        }
                        picker.value = null
                    }) { Text("OK") }
                },
                dismissButton = {
                    TextButton(onClick = { picker.value = null }) { Text("Abbrechen") }
                }
            ) {
                DatePicker(state = datumState)
            }
        }
        "uhr" -> {
            // A blank time opens the picker at 09:00. The picker uses 24-hour mode.
            val start = uhrzeit.value.takeIf { it.isNotBlank() }?.let { LocalTime.parse(it) } ?: LocalTime.of(9, 0)
            val zeitState = rememberTimePickerState(start.hour, start.minute, true)
            AlertDialog(
                onDismissRequest = { picker.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        uhrzeit.value = LocalTime.of(zeitState.hour, zeitState.minute).toString()
                        picker.value = null
                    }) { Text("OK") }
                },
                dismissButton = {
                    TextButton(onClick = { picker.value = null }) { Text("Abbrechen") }
                },
                title = { Text("Uhrzeit wählen") },
                text = { TimePicker(state = zeitState) }
            )
        }
        else -> {}
    }

    // The b != null check keeps a new entry from ever showing the delete dialog. LoeschenKnopf
    // receives the dialog flag and the message state so it can close the dialog and report an
    // outcome.
    if (loeschenDialog.value && b != null) {
        AlertDialog(
            onDismissRequest = { loeschenDialog.value = false },
            confirmButton = { LoeschenKnopf(scope, context, b, zurueck, loeschenDialog, meldung) },
            dismissButton = {
                TextButton(onClick = { loeschenDialog.value = false }) { Text("Abbrechen") }
            },
            title = { Text("Termin löschen?") },
            text = { LoeschenText(b) }
        )
    }
}

/*
 * The fields and buttons of the form, on the states that Formular owns. Saving builds the body
 * with TerminJson.besuchBody and hands it to speichereFormular, which also adds the optional
 * calendar entry and goes back.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun FormularFelder(
    praxisWert: MutableState<String>,
    fachWert: MutableState<String>,
    uhrzeitWert: MutableState<String>,
    anlassWert: MutableState<String>,
    notizenWert: MutableState<String>,
    artWert: MutableState<String>,
    datumWert: MutableState<String>,
    bisWert: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    arztbesuch: Arztbesuch?,
    istNeu: MutableState<Boolean>,
    onFertig: () -> Unit,
    fehlerWert: MutableState<Map<String, String>>,
    pickerWert: MutableState<String?>,
    meldung: MutableState<String?>,
    speichertWert: MutableState<Boolean>,
    loeschenWert: MutableState<Boolean>,
) {
    var praxis by praxisWert
    var fachrichtung by fachWert
    var art by artWert
    // Kept as ISO text such as "2024-05-03", which LocalDate.toString produces and LocalDate.parse
    // reads back for display.
    val datum by datumWert
    // An empty string means all day, with no time set.
    var uhrzeit by uhrzeitWert
    // An empty string means a one-day visit with no end date.
    val bis by bisWert
    var anlass by anlassWert
    var notizen by notizenWert
    val kalender = remember { mutableStateOf(false) }
    var fehlerFelder by fehlerWert
    // General error text from a failed save or delete, shown as a warning above the save button.
    var fehler by meldung
    var speichert by speichertWert
    // "datum", "uhr" oder "bis": welcher Auswahldialog gerade offen ist
    var picker by pickerWert
    var loeschen by loeschenWert

    Hinweis(
        "Erfasse anstehende oder vergangene Konsultationen für deine Gesundheitshistorie.",
        Symbole.termin,
    )

    Feld(
        "Praxis oder Name der Ärztin / des Arztes",
        praxis,
        { praxis = it.take(120) },
        hinweis = "Dr. med. Anna Muster",
        fehler = fehlerFelder["practitioner"],
        symbol = Symbole.person,
    )

    Feld(
        "Fachrichtung",
        fachrichtung,
        { fachrichtung = it.take(120) },
        hinweis = "z. B. Kardiologie",
        fehler = fehlerFelder["specialty"],
        symbol = Symbole.arztbesuche,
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
                IconButton({ picker = "datum" }) { Icon(Symbole.termin, "Datum waehlen") }
            },
        )
        Feld(
            "Uhrzeit",
            if (uhrzeit.isBlank()) "ganztägig" else uhrzeit.take(5),
            {},
            modifier = Modifier.weight(1f),
            nurLesen = true,
            rechts = {
                IconButton({ picker = "uhr" }) { Icon(Symbole.uhr, "Uhrzeit waehlen") }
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
                IconButton({ picker = "bis" }) { Icon(Symbole.termin, "Enddatum waehlen") }
            },
        )
    }

    Feld(
        "Anlass & Vorbereitung",
        anlass,
        { anlass = it.take(300) },
        hinweis = "z. B. Jahreskontrolle mit Ruhe-EKG",
        fehler = fehlerFelder["reason"],
        zeilen = 2,
    )
    Feld(
        "Befunde & Notizen",
        notizen,
        { notizen = it.take(2_000) },
        hinweis = "optional",
        fehler = fehlerFelder["notes"],
        zeilen = 3,
    )

    Karte {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Symbole.kalenderPlus, null, tint = MaterialTheme.colorScheme.primary)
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
            Checkbox(kalender.value, { kalender.value = it })
        }
    }

    // Shown only when fehler is non-null, that is after a failed save or delete.
    fehler?.let { ungueltig ->
        Hinweis(ungueltig, symbol = Symbole.warnung, ton = Ton.FEHLER)
    }

    Hauptknopf(
        "Speichern",
        symbol = Symbole.OK,
        laedt = speichert,
        onClick = {
            // The loading state and cleared error are set before any work, so an earlier
            // message disappears on a new attempt.
            speichert = true
            fehler = null
            fehlerFelder = emptyMap()
            // The end date is only sent for hospital stays.
            val body = TerminJson.besuchBody(
                art = art,
                datum = LocalDate.parse(datum),
                uhrzeit = uhrzeit.ifBlank { null }?.let { LocalTime.parse(it) },
                bis = bis.ifBlank { null }?.let { LocalDate.parse(it) }.takeIf { art == "HOSPITAL" },
                praxis = praxis,
                fach = fachrichtung,
                anlass = anlass,
                notizen = notizen,
            )
            scope.launch {
                speichereFormular(context, arztbesuch, body, kalender, fehlerWert, meldung, speichertWert, onFertig)
            }
        },
    )

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
        // Leaves without saving; edits in local state are simply dropped.
        TextButton(onFertig) { Text("Abbrechen") }
    }

    // Deleting is offered only when an existing visit is being edited.
    if (!istNeu.value) {
        Nebenknopf(
            "Termin löschen",
            symbol = Symbole.papierkorb,
            farbe = MaterialTheme.colorScheme.error,
            onClick = { loeschen = true },
        )
    }
}

@Composable
fun LoeschenText(besuch: Arztbesuch) {
    Text(
        "${besuch.praxis ?: TerminJson.art(besuch.art)} am ${Format.datum(besuch.datum)} löschen?"
    )
}

/** Bestätigt das Löschen: schließt den Dialog und löscht über loescheFormular. */
@Composable
fun LoeschenKnopf(
    scope: CoroutineScope,
    context: Context,
    besuch: Arztbesuch,
    zurueck: () -> Unit,
    dialogOpen: MutableState<Boolean>,
    meldung: MutableState<String?>,
) {
    TextButton({
        // The dialog closes before the delete starts, so it cannot be confirmed twice while the
        // request runs.
        dialogOpen.value = false
        scope.launch {
            loescheFormular(context, besuch, meldung, zurueck)
        }
    }) { Text("Löschen") }
}
