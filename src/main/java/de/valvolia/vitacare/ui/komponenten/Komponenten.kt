/*
 * Shared building blocks of the screens: page frame, header, cards, hints, badges, fields,
 * buttons, menu rows and the date and time dialogs. Tones map to the theme's status colours.
 */
package de.valvolia.vitacare.ui.komponenten

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.Rechtliches
import de.valvolia.vitacare.ui.theme.zusatz
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset

/** Flächen- und Inhaltsfarbe eines Tons. */
@Composable
private fun Ton.farben(): Pair<Color, Color> = when (this) {
    // Each branch returns the surface colour first and the content colour second. FEHLER and
    // AKZENT take their content colour from the Material scheme, and NEUTRAL takes its surface
    // colour from it.
    Ton.ERFOLG -> zusatz.erfolgFlaeche to zusatz.erfolg
    Ton.WARNUNG -> zusatz.warnungFlaeche to zusatz.warnung
    Ton.FEHLER -> zusatz.fehlerFlaeche to MaterialTheme.colorScheme.error
    Ton.NEUTRAL -> MaterialTheme.colorScheme.surfaceVariant to zusatz.gedaempft
    Ton.AKZENT -> zusatz.hinweisFlaeche to MaterialTheme.colorScheme.primary
}

/** Scrollbare Seite mit Rand; [abstand] trennt die Kinder. */
@Composable
fun Seite(abstand: Dp = 16.dp, inhalt: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the 16 dp margin sits inside the scrolling area and
    // scrolls with the content. The scroll state is remembered separately for each call site.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(abstand),
        content = inhalt,
    )
}

/** Seitenkopf mit Titel, Untertitel und optionalem Zurück-Knopf. */
@Composable
fun Kopf(titel: String, untertitel: String? = null, zurueck: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Without a back handler, an 8 dp spacer takes the icon's place so the title does not
        // touch the edge.
        if (zurueck != null) IconButton(onClick = zurueck, content = zurueckSymbol) else Spacer(Modifier.width(8.dp))
        Column(Modifier.padding(horizontal = 8.dp)) {
            Text(titel, style = MaterialTheme.typography.titleLarge)
            untertitel?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

/** Karte über die volle Breite, mit [onClick] antippbar. */
@Composable
fun Karte(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    padding: PaddingValues = PaddingValues(16.dp),
    inhalt: @Composable ColumnScope.() -> Unit,
) {
    // Both card variants share this padded column with 8 dp spacing, so a clickable card lays out
    // exactly like a plain one.
    val innen: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(padding), verticalArrangement = Arrangement.spacedBy(8.dp), content = inhalt)
    }
    // fillMaxWidth is appended to the caller's modifier. Only the onClick overload of Card makes
    // the card react to taps.
    if (onClick == null) Card(modifier.fillMaxWidth(), content = innen)
    else Card(onClick, modifier.fillMaxWidth(), content = innen)
}

/** Farbig hinterlegter Hinweis mit Symbol. */
@Composable
fun Hinweis(text: String, symbol: ImageVector = Symbole.info, ton: Ton = Ton.AKZENT) {
    // The surface colour fills the background and the content colour tints only the icon. The text
    // keeps the Surface's default content colour.
    val (flaeche, farbe) = ton.farben()
    Surface(Modifier.fillMaxWidth(), MaterialTheme.shapes.medium, flaeche) {
        Row(Modifier.padding(12.dp)) {
            Icon(symbol, null, Modifier.size(20.dp), tint = farbe)
            Spacer(Modifier.width(10.dp))
            Text(text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** Kleines Statusetikett. */
@Composable
fun Etikett(text: String, ton: Ton = Ton.NEUTRAL, symbol: ImageVector? = null) {
    // Unlike Hinweis, the tone colour is set as contentColor here, so both the untinted icon and
    // the text take it.
    val (flaeche, farbe) = ton.farben()
    Surface(shape = MaterialTheme.shapes.small, color = flaeche, contentColor = farbe) {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            symbol?.let {
                Icon(it, null, Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
            }
            Text(text, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** Überschrift einer Gruppe, rechts ein Zusatz wie die Anzahl. */
@Composable
fun Gruppentitel(titel: String, zusatz: String? = null) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Bottom) {
        // weight(1f) lets the title take the free space and pushes zusatz to the right edge.
        // Bottom alignment lines up the two text sizes at their lower edge.
        Text(titel, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        zusatz?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

/** Leerzustand: Symbol und Text, mittig. */
@Composable
fun Leer(text: String, symbol: ImageVector? = null) {
    Column(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        symbol?.let { Icon(it, null, Modifier.size(32.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Centred text keeps multi-line messages aligned under the centred symbol.
        Text(text, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Zeigt die Daten der [ladung], sonst den Fehler mit erneutem Versuch oder einen Ladekreis. */
@Composable
fun <T> Geladen(ladung: Ladung<T>, inhalt: @Composable (T) -> Unit) {
    // The values are copied into locals so the null checks below smart-cast them.
    val daten = ladung.daten
    val fehler = ladung.fehler
    // Data wins over an error: if both are set, only the content is shown. If neither is set, the
    // loading spinner appears.
    when {
        daten != null -> inhalt(daten)
        fehler != null -> {
            Hinweis(fehler.message ?: "Laden fehlgeschlagen.", Symbole.warnung, Ton.FEHLER)
            // ladung.neu serves as the retry action.
            OutlinedButton(onClick = ladung.neu, content = erneutVersuchenText)
        }
        else -> Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) { CircularProgressIndicator() }
    }
}

/** Eingabefeld; [hinweis] ist der Platzhalter, [hilfe] der Text darunter, [fehler] ersetzt ihn. */
@Composable
fun Feld(
    beschriftung: String,
    wert: String,
    aendern: (String) -> Unit,
    modifier: Modifier = Modifier,
    hinweis: String? = null,
    hilfe: String? = null,
    fehler: String? = null,
    tastatur: KeyboardType = KeyboardType.Text,
    maskiert: Boolean = false,
    nurLesen: Boolean = false,
    zeilen: Int = 1,
    symbol: ImageVector? = null,
    rechts: (@Composable () -> Unit)? = null,
) {
    // supportingText shows fehler when it is set, otherwise hilfe, but only fehler turns on the
    // error style. Only zeilen = 1 makes the field single-line; for example, zeilen = 3 gives a
    // multi-line field at least three lines tall.
    OutlinedTextField(
        wert,
        aendern,
        modifier.fillMaxWidth(),
        readOnly = nurLesen,
        label = { Text(beschriftung) },
        placeholder = hinweis?.let { { Text(it) } },
        leadingIcon = symbol?.let { { Icon(it, null) } },
        trailingIcon = rechts,
        supportingText = (fehler ?: hilfe)?.let { { Text(it) } },
        isError = fehler != null,
        visualTransformation = if (maskiert) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = tastatur),
        singleLine = zeilen == 1,
        minLines = zeilen,
    )
}

/** Symbol oder Ladekreis vor dem Knopftext. */
@Composable
private fun RowScope.Knopfinhalt(text: String, symbol: ImageVector?, laedt: Boolean) {
    // While loading, the spinner replaces the symbol and uses the current content colour, so it
    // matches the button text.
    if (laedt) CircularProgressIndicator(Modifier.size(18.dp), LocalContentColor.current, 2.dp)
    else symbol?.let { Icon(it, null, Modifier.size(18.dp)) }
    // The 8 dp gap is added only when something stands before the text.
    if (laedt || symbol != null) Spacer(Modifier.width(8.dp))
    Text(text)
}

/** Hauptaktion über die volle Breite; gesperrt, solange nicht [bereit] oder während [laedt]. */
@Composable
fun Hauptknopf(
    beschriftung: String,
    symbol: ImageVector? = null,
    bereit: Boolean = true,
    laedt: Boolean = false,
    onClick: () -> Unit,
) {
    // The button is enabled only when bereit is true and laedt is false. The spinner appears only
    // through laedt.
    Button(onClick, Modifier.fillMaxWidth(), enabled = bereit && !laedt) { Knopfinhalt(beschriftung, symbol, laedt) }
}

/** Umrandeter Nebenknopf; [farbe] färbt Text und Symbol. */
@Composable
fun Nebenknopf(
    text: String,
    modifier: Modifier = Modifier,
    symbol: ImageVector? = null,
    istAktiv: Boolean = true,
    farbe: Color = Color.Unspecified,
    onClick: () -> Unit,
) {
    // istAktiv is passed as the enabled flag.
    OutlinedButton(onClick, modifier, istAktiv, colors = ButtonDefaults.outlinedButtonColors(contentColor = farbe)) {
        Knopfinhalt(text, symbol, false)
    }
}

/** Symbol auf getönter Fläche. */
@Composable
fun SymbolFeld(symbol: ImageVector, groesse: Dp = 40.dp) {
    // The icon is half the box size, so the default 40 dp box holds a 20 dp icon.
    Box(
        Modifier.size(groesse).background(zusatz.hinweisFlaeche, MaterialTheme.shapes.medium),
        Alignment.Center,
    ) { Icon(symbol, null, Modifier.size(groesse / 2), tint = MaterialTheme.colorScheme.primary) }
}

/** Getönter Knopf; solange [aktiv] läuft die Aktion und er zeigt einen Ladekreis. */
@Composable
fun TonKnopf(text: String, icon: ImageVector, aktiv: Boolean = false, onClick: () -> Unit) {
    // The button is disabled while aktiv is true, which keeps a running action from being started
    // again.
    FilledTonalButton(onClick, enabled = !aktiv) { Knopfinhalt(text, icon, aktiv) }
}

/** Textverweis. */
@Composable
fun Verweis(text: String, onClick: () -> Unit) {
    TextButton(onClick) { Text(text) }
}

/** Menüzeile mit Symbol, Titel, Text und rechtem Inhalt; mit [onClick] antippbar. */
@Composable
fun MenueZeile(
    symbol: ImageVector,
    titel: String,
    text: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // clickable comes before padding, so the vertical padding is part of the tap area. Without
    // onClick, the row does not react to taps.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolFeld(symbol)
        Spacer(Modifier.width(14.dp))
        // The weighted text column fills the free width, which keeps trailing at the right edge.
        Column(Modifier.weight(1f)) {
            Text(titel, style = MaterialTheme.typography.titleSmall)
            text?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        trailing?.invoke()
    }
}

/** Abschnittsüberschrift mit Symbol. */
@Composable
fun Abschnitt(titel: String, symbol: ImageVector) {
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(symbol, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Text(titel, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
    }
}

/** Verweise auf Impressum und Datenschutz. */
@Composable
fun RechtlicheVerweise() {
    val context = LocalContext.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
        // Both links pass the composable's context to Rechtliches.oeffne.
        Verweis("Impressum") { Rechtliches.oeffne(context, Rechtliches.IMPRESSUM) }
        Verweis("Datenschutz") { Rechtliches.oeffne(context, Rechtliches.DATENSCHUTZ) }
    }
}

/** Datumsauswahl; [wert] und das Ergebnis sind ISO-Daten (yyyy-MM-dd). */
@Composable
fun DatumDialog(wert: String, uebernehmen: (String) -> Unit, abbrechen: () -> Unit) {
    // Der DatePicker rechnet in UTC-Mitternacht.
    val zustand = rememberDatePickerState(
        wert.ifBlank { null }?.let { LocalDate.parse(it).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() },
    )
    // The picker state is remembered, so a later change of wert does not reset the shown date. A
    // non-blank wert must be an ISO date, or LocalDate.parse throws.
    DatePickerDialog(
        onDismissRequest = abbrechen,
        confirmButton = {
            TextButton({
                // Without a selected date the confirm button does nothing and the dialog stays
                // open. The milliseconds are converted back through UTC, as they were converted
                // in, so the day cannot shift by a local time-zone offset.
                zustand.selectedDateMillis?.let { uebernehmen(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()) }
            }) { Text("Übernehmen") }
        },
        dismissButton = { TextButton(abbrechen) { Text("Abbrechen") } },
    ) { DatePicker(zustand) }
}

/** Uhrzeitauswahl; [wert] ist leer oder HH:mm, das Ergebnis HH:mm. */
@Composable
fun UhrzeitDialog(wert: String, uebernehmen: (String) -> Unit, abbrechen: () -> Unit) {
    // A blank value starts at the current time. The result keeps the HH:mm shape because whole
    // minutes print without seconds; for example, hour 8 and minute 5 give "08:05".
    val zeit = wert.ifBlank { null }?.let(LocalTime::parse) ?: LocalTime.now()
    // The third argument selects the 24-hour clock. Like the date dialog, only the first value is
    // remembered.
    val zustand = rememberTimePickerState(zeit.hour, zeit.minute, true)
    AlertDialog(
        onDismissRequest = abbrechen,
        confirmButton = { TextButton({ uebernehmen(LocalTime.of(zustand.hour, zustand.minute).toString()) }) { Text("Übernehmen") } },
        dismissButton = { TextButton(abbrechen) { Text("Abbrechen") } },
        title = { Text("Uhrzeit") },
        text = { TimePicker(zustand) },
    )
}
