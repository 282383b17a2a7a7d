/*
 * Holds composable lambdas as singletons: a message for when nothing is recorded, and a detail
 * view for one parameter taken from a list. The detail lambda works only on the first list element
 * and builds up to three cards from its latest value and its full value list. The first card
 * summarises the latest value, the second shows a chart only when enough points exist, and the
 * third lists every entry newest first. Formatting of values, ranges and flags goes to TerminJson
 * and Format, and missing optional fields are dropped or shown as empty text.
 */
package de.valvolia.vitacare.ui.blutwerte

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.daten.Format
import de.valvolia.vitacare.daten.Parameter
import de.valvolia.vitacare.daten.TerminJson
import de.valvolia.vitacare.ui.komponenten.Etikett
import de.valvolia.vitacare.ui.komponenten.Gruppentitel
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Leer
import de.valvolia.vitacare.ui.komponenten.Ton
import de.valvolia.vitacare.ui.theme.zusatz
import java.time.ZoneId

internal object ComposableSingletonsBlutwerte {
    /**
     * Empty-state content that runs with a ColumnScope receiver, so it is placed inside a column.
     */
    val columnKeinBlutwert: @Composable ColumnScope.() -> Unit = {
        Leer("Noch kein Blutwert erfasst. Laborberichte importierst du im Browser.")
    }

    // Detailansicht eines Parameters: letzter Wert, Verlauf und alle Befunde
    val listParameterDetail: @Composable (List<Parameter>) -> Unit = lambda@{ liste ->
        val parameter = liste.firstOrNull()
        // Any elements after the first are ignored; an empty list shows this message and returns
        // before any card is built.
        if (parameter == null) {
            Leer("Den Parameter gibt es nicht mehr.")
            return@lambda
        }
        val letzter = parameter.letzter
        Karte {
            Text(
                "LETZTER WERT",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    TerminJson.wert(letzter),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.displaySmall
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    letzter.einheit ?: "",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // The lab name is appended after a middle dot only when present, giving date-time plus
            // " · " plus lab, or the date-time alone.
            Text(
                Format.datumZeit(letzter.zeit) + (letzter.labor?.let { " \u00b7 $it" } ?: ""),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The reference line and the warning label each appear only when their helper returns
            // non-null.
            TerminJson.referenz(letzter)?.let {
                Text("Referenzbereich: $it", style = MaterialTheme.typography.bodyMedium)
            }
            TerminJson.kennzeichen(letzter.kennzeichen)?.let {
                Etikett(it, Ton.WARNUNG)
            }
        }
        // A line chart needs at least two points, so a parameter with a single value gets no chart
        // card.
        if (parameter.werte.size >= 2) {
            Karte {
                Text("Verlauf", style = MaterialTheme.typography.titleMedium)
                LaborDiagramm(parameter.werte)
                Text(
                    "Fl\u00e4che: Referenzbereich des letzten Werts",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Exactly one value gives the singular label; any other count, including 0, gives for
        // example "3 Werte".
        Gruppentitel(
            "Befunde",
            if (parameter.werte.size == 1) "1 Wert" else "${parameter.werte.size} Werte"
        )
        Karte(padding = PaddingValues(16.dp, 4.dp)) {
            // Rows use a copy of the list sorted newest first, leaving the stored order untouched.
            parameter.werte.sortedByDescending { it.zeit }.forEachIndexed { index, laborwert ->
                if (index > 0) {
                    // The divider goes before every row but the first, so lines only separate
                    // entries.
                    HorizontalDivider(color = zusatz.kontur)
                }
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1 gives this column all leftover width, which pushes the value column
                    // to the right edge.
                    Column(Modifier.weight(1f)) {
                        // The timestamp is turned into a date in the device's default zone, so an
                        // entry near midnight can show a different day in another zone.
                        Text(
                            Format.datum(laborwert.zeit.atZone(ZoneId.systemDefault()).toLocalDate()),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Null parts are dropped before joining; with no lab and no reference the
                        // text is blank and an en dash is shown instead.
                        Text(
                            listOfNotNull(
                                laborwert.labor,
                                TerminJson.referenz(laborwert)?.let { "Ref. $it" }
                            ).joinToString(" \u00b7 ").ifBlank { "\u2013" },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        laborwert.notiz?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // Trimming removes the trailing space left when the unit is null.
                        Text(
                            "${TerminJson.wert(laborwert)} ${laborwert.einheit ?: ""}".trim(),
                            style = MaterialTheme.typography.titleSmall
                        )
                        Pfeil(laborwert.kennzeichen)
                    }
                }
            }
        }
    }
}
