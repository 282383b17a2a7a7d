/*
 * Builds the body of the doctor-visits screen: an add button, an optional calendar warning, and
 * then, once the visits have loaded, group filter chips plus lists of upcoming and past visits.
 * The selected group and the calendar-missing flag live in MutableState owned by the caller, so a
 * chip tap or a failed calendar call triggers recomposition and reruns the filtering. Passing null
 * to ArztbesuchBearbeiten creates a new visit, and passing an id edits that visit.
 */
package de.valvolia.vitacare.ui.termine

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.daten.Arztbesuch
import de.valvolia.vitacare.daten.TerminJson
import de.valvolia.vitacare.ui.AppRahmen
import de.valvolia.vitacare.ui.Ziel
import de.valvolia.vitacare.ui.komponenten.Geladen
import de.valvolia.vitacare.ui.komponenten.Gruppentitel
import de.valvolia.vitacare.ui.komponenten.Hauptknopf
import de.valvolia.vitacare.ui.komponenten.Hinweis
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Ladung
import de.valvolia.vitacare.ui.komponenten.Leer
import de.valvolia.vitacare.ui.komponenten.Symbole
import de.valvolia.vitacare.ui.komponenten.Ton
import de.valvolia.vitacare.ui.theme.zusatz
import java.time.LocalDate
import java.time.LocalTime

@Composable
private fun ColumnScope.ArztbesucheInhalt(
    ui: AppRahmen,
    ladung: Ladung<List<Arztbesuch>>,
    kalenderFehlt: MutableState<Boolean>,
    fach: MutableState<String?>,
    heute: LocalDate,
    context: Context,
) {
    Hauptknopf("Arztbesuch hinzufügen", symbol = Symbole.plus) { ui.nav.geh(Ziel.ArztbesuchBearbeiten(null)) }
    // Only a failed calendar call below sets this flag to true, and nothing here resets it, so the
    // hint stays visible once it appears.
    if (kalenderFehlt.value) {
        Hinweis("Auf diesem Handy ist keine Kalender-App eingerichtet.", symbol = Symbole.warnung, ton = Ton.WARNUNG)
    }
    Geladen(ladung) { alle ->
        val gruppen = alle.map(::gruppe).distinct().sorted()
        if (gruppen.size > 1) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip("Alle Termine", fach.value == null) { fach.value = null }
                gruppen.forEach { name -> Chip(name, fach.value == name) { fach.value = name } }
            }
        }
        // A null filter keeps every visit; otherwise the visit's derived group must exactly match
        // the selected chip name.
        val passende =
            alle
                .filter { a -> fach.value == null || gruppe(a) == fach.value }
        // Aufteilen in anstehende und vergangene Termine
        val (offen, vergangen) = passende.partition { TerminJson.anstehend(it, heute) }

        Gruppentitel("Anstehende Termine", if (offen.size == 1) "1 geplant" else "${offen.size} geplant")
        if (offen.isEmpty()) Karte { Leer("Keine anstehenden Termine.", Symbole.arkalender) }
        // A missing time counts as LocalTime.MIN, so an untimed visit sorts before a 08:00 visit
        // on the same day.
        offen.sortedWith(compareBy({ it.datum }, { it.uhrzeit ?: LocalTime.MIN })).forEach { b ->
            TerminKarte(
                b,
                heute,
                { ui.nav.geh(Ziel.ArztbesuchBearbeiten(b.id)) },
                { if (!inKalender(context, b)) kalenderFehlt.value = true },
            )
        }
        Gruppentitel("Vergangene Termine", if (vergangen.size == 1) "1 Eintrag" else "${vergangen.size} Einträge")
        if (vergangen.isEmpty()) {
            Karte { Leer("Hier erscheinen Termine, die bereits stattgefunden haben.", Symbole.aruhr) }
        } else {
            Karte(padding = PaddingValues(16.dp, 4.dp)) {
                // Past visits are sorted by date only, newest first, and a divider goes before
                // every row except the first.
                vergangen.sortedByDescending { it.datum }.forEachIndexed { index, a ->
                    if (index > 0) HorizontalDivider(color = zusatz.kontur)
                    VergangenZeile(a) { ui.nav.geh(Ziel.ArztbesuchBearbeiten(a.id)) }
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
