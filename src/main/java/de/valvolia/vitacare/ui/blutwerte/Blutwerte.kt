/*
 * Shows lab values on two screens: a list of all parameters grouped by category, and one
 * parameter's history with a chart. Both screens load through rememberLadung, turn
 * TerminDaten.laborwerte into Parameter objects with TerminJson.parameter, and draw content only
 * inside Geladen. Tapping a row in the list navigates to Ziel.Blutwert with the parameter's code,
 * and BlutwertSeite filters the same loaded list by that code. A Laborwert's kennzeichen drives
 * warning colours and the labels from Pfeil. LaborDiagramm plots the values against a tick axis
 * and the latest reference range.
 */
package de.valvolia.vitacare.ui.blutwerte

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.valvolia.vitacare.daten.Diagramm
import de.valvolia.vitacare.daten.Format
import de.valvolia.vitacare.daten.Laborwert
import de.valvolia.vitacare.daten.Parameter
import de.valvolia.vitacare.daten.TerminDaten
import de.valvolia.vitacare.daten.TerminJson
import de.valvolia.vitacare.ui.AppRahmen
import de.valvolia.vitacare.ui.Ziel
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
import de.valvolia.vitacare.ui.theme.zusatz
import java.time.ZoneId

// Blutwerte-Hauptseite: Übersicht aller Laborparameter mit aktuellem Wert, gruppiert nach
// Kategorie. Die Daten kommen über Ladung.

@Composable
fun BlutwerteSeite(rahmen: AppRahmen, zurueck: () -> Unit) {
    val context = LocalContext.current
    // The load is keyed on rahmen.auffrischen, so a change of that value reruns the block and reloads
    // the list.
    val ladung = rememberLadung(rahmen.auffrischen) {
        TerminJson.parameter(TerminDaten.laborwerte(context))
    }
    Column {
        Kopf(titel = "Blutwerte", untertitel = "Laborwerte und Referenzbereiche", zurueck = zurueck)
        Seite(abstand = 12.dp) {
            Geladen(ladung) { parameterListe ->
                if (parameterListe.isEmpty()) {
                    // An empty result gets its own card, because the summary below uses maxOf,
                    // which throws on an empty list.
                    Karte {
                        Text(
                            "Keine Laborberichte.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    // This is the newest measurement across all parameters, using each one's
                    // letzter value rather than its whole history.
                    val datumMax = parameterListe.maxOf { it.letzter.zeit }
                    // Any non-null kennzeichen counts as outside the range, including flags that
                    // Pfeil does not label.
                    val auffaellig = parameterListe.count { it.letzter.kennzeichen != null }
                    Karte {
                        Text(
                            "Letzte Abnahme: " +
                                Format.datum(datumMax.atZone(ZoneId.systemDefault()).toLocalDate()),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            "${parameterListe.size} Parameter · $auffaellig außerhalb des Referenzbereichs",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Gruppen nach Kategorie des Parameters
                    for ((kategorie, gruppe) in parameterListe.groupBy { it.kategorie }) {
                        // groupBy keeps keys in order of first appearance, so categories show in
                        // the loaded list's order and not sorted; the count shown is the group
                        // size.
                        Gruppentitel(TerminJson.kategorie(kategorie), gruppe.size.toString())
                        Karte(padding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
                            gruppe.forEachIndexed { index, parameter ->
                                if (index > 0) HorizontalDivider(color = zusatz.kontur)
                                // The click hands over only the code, and the detail screen
                                // reloads and filters by it.
                                ParameterZeile(parameter) {
                                    rahmen.nav.geh(Ziel.Blutwert(parameter.code))
                                }
                            }
                        }
                    }
                    // This notice appears only when data exists, below all category groups.
                    Hinweis(
                        "Vitacare dokumentiert Werte, es bewertet sie nicht. Die Einordnung " +
                            "klärst du mit deiner Ärztin oder deinem Arzt.",
                        symbol = Symbole.info,
                        ton = Ton.NEUTRAL,
                    )
                }
            }
        }
    }
}

/**
 * Draws one list row: name, reference and date on the left, the latest value with its flag label
 * on the right, and a button that opens the history.
 */
@Composable
private fun ParameterZeile(parameter: Parameter, oeffnen: () -> Unit) {
    val aktueller = parameter.letzter
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(parameter.name, style = MaterialTheme.typography.titleSmall)
            // When TerminJson.referenz returns null, listOfNotNull drops the "Ref." part and the
            // line shows only the date.
            val referenz = TerminJson.referenz(aktueller)
            // Joined with " · ", for example "Ref. 4–10 · 01.02." with a reference, or just the
            // date without one.
            Text(
                listOfNotNull(
                    referenz?.let { "Ref. $it" },
                    Format.datum(aktueller.zeit.atZone(ZoneId.systemDefault()).toLocalDate()),
                ).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The right column aligns value and label to the end, so units of different length still
        // line up on the right edge.
        Column(horizontalAlignment = Alignment.End) {
            // Aktueller Wert mit Einheit
            Text(
                "${TerminJson.wert(aktueller)} ${aktueller.einheit ?: ""}".trim(),
                color = if (aktueller.kennzeichen != null) {
                    // Warning colour is chosen by whether kennzeichen is non-null, independent of
                    // whether Pfeil shows a label for it.
                    zusatz.warnung
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                style = MaterialTheme.typography.titleSmall,
            )
            // Pfeil draws nothing for a null flag, so rows within range only show the value.
            Pfeil(aktueller.kennzeichen)
        }
        // Öffnet den Verlauf des Parameters
        IconButton(onClick = oeffnen) {
            // The description names the parameter so screen readers can tell the buttons of
            // different rows apart.
            Icon(Symbole.weiter, contentDescription = "Verlauf ${parameter.name}")
        }
    }
}

/**
 * Maps a flag to a label: single H or L gives a warning tone, doubled HH or LL an error tone with
 * double arrows.
 */
@Composable
internal fun Pfeil(kennzeichen: String?) {
    // Null and every other string fall into else and produce no label.
    when (kennzeichen) {
        "H" -> Etikett("↑ hoch", Ton.WARNUNG)
        "L" -> Etikett("↓ niedrig", Ton.WARNUNG)
        "HH" -> Etikett("↑↑ deutlich hoch", Ton.FEHLER)
        "LL" -> Etikett("↓↓ deutlich niedrig", Ton.FEHLER)
        else -> {}
    }
}

// Verlauf eines Laborparameters: aktueller Wert, Diagramm über die Abnahmen und die
// Einzelwerte.

@Composable
fun BlutwertSeite(rahmen: AppRahmen, code: String, zurueck: () -> Unit) {
    val context = LocalContext.current
    // Keyed on both rahmen.auffrischen and code, so opening another parameter reloads instead of
    // reusing the previous result.
    val ladung = rememberLadung(rahmen.auffrischen, code) {
        TerminJson.parameter(TerminDaten.laborwerte(context)).filter { it.code == code }
    }
    Column {
        // Until data is loaded, or if no parameter matches, daten has no first element and the
        // title falls back to "Blutwert".
        Kopf(
            titel = ladung.daten?.firstOrNull()?.name ?: "Blutwert",
            untertitel = "Verlauf",
            zurueck = zurueck,
        )
        Seite(abstand = 12.dp) {
            // Grouped by code, at most one Parameter matches; its werte are the samplings, oldest
            // first. An unknown code shows a notice instead.
            Geladen(ladung) { treffer ->
                val abnahmen = treffer.firstOrNull()?.werte
                    ?: return@Geladen Leer("Den Parameter gibt es nicht mehr.")
                // The list is treated as oldest first: the last element is shown as the current
                // value, and reversed() below lists newest first.
                val aktueller = abnahmen.last()
                // Aktueller Wert groß
                Text(
                    "${TerminJson.wert(aktueller)} ${aktueller.einheit ?: ""}".trim(),
                    style = MaterialTheme.typography.headlineMedium,
                )
                Karte {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            "Verlauf über ${abnahmen.size} Abnahmen",
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            "Fläche: Referenzbereich" +
                                (aktueller.einheit?.let { " · $it" } ?: ""),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(8.dp))
                        // A line needs at least two points, so a single measurement gets an
                        // explanatory text instead of the chart.
                        if (abnahmen.size >= 2) {
                            LaborDiagramm(abnahmen)
                        } else {
                            Text(
                                "Bisher nur eine Abnahme dokumentiert — der Verlauf entsteht " +
                                    "mit weiteren Abnahmen.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                // Einzelne Abnahmen, neueste zuerst
                Text("Einzelwerte", style = MaterialTheme.typography.titleMedium)
                Karte(padding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
                    // reversed() builds a new list and leaves abnahmen in chart order (oldest
                    // first).
                    abnahmen.reversed().forEachIndexed { index, abnahme ->
                        if (index > 0) HorizontalDivider(color = zusatz.kontur)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) gives the date all remaining width, which pushes label
                            // and value to the right end.
                            Text(
                                Format.datum(abnahme.zeit.atZone(ZoneId.systemDefault()).toLocalDate()),
                                modifier = Modifier.weight(1f),
                            )
                            // Same flag labels as the list, with 6 dp spacing before the value.
                            Pfeil(abnahme.kennzeichen)
                            Spacer(Modifier.width(6.dp))
                            Text(
                                "${TerminJson.wert(abnahme)} ${abnahme.einheit ?: ""}".trim(),
                            )
                        }
                    }
                }
                Hinweis(
                    "Eine Einordnung klärst du mit deiner Ärztin oder deinem Arzt; Vitacare " +
                        "bewertet keine Werte.",
                    symbol = Symbole.info,
                    ton = Ton.NEUTRAL,
                )
            }
        }
    }
}

// Verlaufskurve: X nach Abnahmezeit, Y nach Wert (Achse aus Diagramm.achse), Referenzbereich
// als hinterlegtes Band aus den Grenzen des letzten Werts.
@Composable
internal fun LaborDiagramm(abnahmen: List<Laborwert>) {
    // Draws values as a line with points, x by time and y by value, over a shaded band for the
    // latest value's reference range.
    val messer = rememberTextMeasurer()
    val achsenStil = TextStyle(
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
    )
    val linie = MaterialTheme.colorScheme.primary
    val band = zusatz.erfolgFlaeche
    val grenzen = abnahmen.last()
    // Reference bounds are added to the measured values so the axis range also covers the band,
    // even when all values lie inside it.
    val alleWerte = abnahmen.map { it.wert.toDouble() } +
        listOfNotNull(grenzen.refUnten?.toDouble(), grenzen.refOben?.toDouble())
    // Diagramm.achse returns the tick values, and only the first and last of them are used as the
    // y range.
    val achse = Diagramm.achse(alleWerte.min(), alleWerte.max())
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .semantics {
                contentDescription =
                    "Verlauf ${grenzen.name}, ${abnahmen.size} Werte"
            },
    ) {
        // 40 dp on the left is kept free for the axis labels, and breite is the plot width to its
        // right.
        val links = 40.dp.toPx()
        val breite = size.width - links
        // 8 dp are removed from the height so the lowest tick label, centred on its line, stays
        // inside the canvas.
        val hoehe = size.height - 8.dp.toPx()
        val achsenMin = achse.first().toDouble()
        val achsenMax = achse.last().toDouble()
        val zeitMin = abnahmen.first().zeit.toEpochMilli().toDouble()
        // If all measurements share one timestamp, the range is forced to 1 ms to avoid dividing
        // by zero; every point then lands at x = links.
        val zeitMax = abnahmen.last().zeit.toEpochMilli().toDouble()
            .coerceAtLeast(zeitMin + 1.0)
        // Linear time mapping: with times 0, 50 and 100 days and breite 300, the middle point sits
        // at links + 150.
        fun xAn(i: Int) = links +
            ((abnahmen[i].zeit.toEpochMilli() - zeitMin) / (zeitMax - zeitMin) * breite)
                .toFloat()
        // Y is inverted because canvas y grows downward: on an axis 0..10 with hoehe 172, value 10
        // maps to 0, value 5 to 86 and value 0 to 172.
        fun yAn(wert: Double) = (hoehe - (wert - achsenMin) / (achsenMax - achsenMin) * hoehe)
            .toFloat()
        // Referenzbereichsband; eine fehlende Grenze reicht bis zum Achsenende
        val unten = grenzen.refUnten?.toDouble() ?: achsenMin
        // A missing bound falls back to the axis end, so a range given only as "above X" fills up
        // to the top of the plot.
        val oben = grenzen.refOben?.toDouble() ?: achsenMax
        // The band is drawn only when at least one bound exists, and it is drawn first so the line
        // and points lie on top of it.
        if (grenzen.refUnten != null || grenzen.refOben != null) {
            val bandOben = yAn(oben)
            val bandUnten = yAn(unten)
            // bandUnten is below bandOben on screen, so the height bandUnten - bandOben is
            // positive.
            drawRect(
                color = band,
                topLeft = Offset(links, bandOben),
                size = Size(breite, bandUnten - bandOben),
            )
        }
        // Achsenbeschriftung links
        for (schnitt in achse) {
            val wert = schnitt.toDouble()
            // A tick with a fractional part gets one decimal place, for example 2,5 but 3.
            val schrift = messer.measure(
                text = Format.zahl(wert, if (wert % 1.0 != 0.0) 1 else 0),
                style = achsenStil,
            )
            // Each label is right-aligned 6 dp left of the plot and vertically centred on its
            // tick's y position.
            drawText(
                schrift,
                topLeft = Offset(links - schrift.size.width - 6.dp.toPx(), yAn(wert) - schrift.size.height / 2),
            )
        }
        // Verlaufslinie und Punkte
        val kurve = Path()
        // The first point starts the path with moveTo and every later point joins it with lineTo,
        // so the points connect in list order.
        abnahmen.indices.forEach { i ->
            if (i == 0) kurve.moveTo(xAn(i), yAn(abnahmen[i].wert.toDouble()))
            else kurve.lineTo(xAn(i), yAn(abnahmen[i].wert.toDouble()))
        }
        // The path is stroked, not filled, so it is not closed back to the first point.
        drawPath(kurve, linie, style = Stroke(width = 2.dp.toPx()))
        // Points are drawn after the line so each circle covers the line's joints.
        abnahmen.indices.forEach { i ->
            drawCircle(linie, radius = 4.dp.toPx(), center = Offset(xAn(i), yAn(abnahmen[i].wert.toDouble())))
        }
    }
}
