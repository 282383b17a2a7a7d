/*
 * Renders one doctor visit as a stateless card, with a colored date badge, a header line, a
 * relative-time hint, a group label, the practice and visit kind, an optional reason section and
 * two buttons. Values flow from the Arztbesuch fields through the Format, MedJson and TerminJson
 * helpers straight into Text, and clicks are only reported through the two callbacks.
 */
package de.valvolia.vitacare.ui.termine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.daten.Arztbesuch
import de.valvolia.vitacare.daten.Format
import de.valvolia.vitacare.daten.MedJson
import de.valvolia.vitacare.daten.TerminJson
import de.valvolia.vitacare.ui.komponenten.Etikett
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Nebenknopf
import de.valvolia.vitacare.ui.komponenten.Symbole
import de.valvolia.vitacare.ui.komponenten.Ton
import de.valvolia.vitacare.ui.theme.zusatz
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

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
