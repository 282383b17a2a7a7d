/*
 * Holds fixed composable lambdas for the vital-values screen: an empty-state body, a renderer for
 * a list of oxygen entries, and the labels, icons and titles used as slots by buttons and dialogs.
 * Each value is created once when the object is first used, so every call site shares the same
 * lambda. Only the oxygen renderer takes data; it draws either an empty card or one row per entry,
 * then always appends the hint text below.
 */
package de.valvolia.vitacare.ui.vitalwerte

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.daten.Format
import de.valvolia.vitacare.daten.Sauerstoff
import de.valvolia.vitacare.ui.komponenten.Etikett
import de.valvolia.vitacare.ui.komponenten.Hinweis
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Leer
import de.valvolia.vitacare.ui.komponenten.SymbolFeld
import de.valvolia.vitacare.ui.komponenten.Symbole
import de.valvolia.vitacare.ui.komponenten.Ton
import de.valvolia.vitacare.ui.theme.zusatz

/**
 * Shared composable lambdas of the Vitalwerte screen.
 */
object ComposableSingletonsVitalwerte {
  internal val columnKeinSauerstoff: @Composable ColumnScope.() -> Unit = {
    Leer("Keine Sauerstoffgabe erfasst.")
  }

  /**
   * Entries are drawn in the order the list arrives, since nothing here sorts them. An empty list
   * gets the same empty text as the ColumnScope lambda above, wrapped in a card.
   */
  internal val listSauerstoff: @Composable (List<Sauerstoff>) -> Unit = { liste ->
    if (liste.isEmpty()) {
      Karte { Leer("Keine Sauerstoffgabe erfasst.") }
    }
    else {
      // The vertical inner padding is only 4.dp because each row adds its own 10.dp above and
      // below.
      Karte(padding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
        liste.forEachIndexed { i, sauerstoff ->
          // Divider between consecutive entries
          if (i > 0) {
            // Only indexes above zero get a divider, so n entries get n-1 lines; three entries
            // give two dividers and none sits above the first.
            HorizontalDivider(color = zusatz.kontur)
          }
          Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives this column all the width the rate text leaves free, which pushes
            // the rate to the right edge.
            Column(Modifier.weight(1f)) {
              Text("ab " + Format.datumZeit(sauerstoff.ab), style = MaterialTheme.typography.bodyMedium)
              // The second line appears only when notiz is non-null; an empty string still
              // produces an empty Text.
              sauerstoff.notiz?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
              }
            }
            // signum() tests for zero whatever the scale, so both 0 and 0.0 show "ohne". Every
            // other value, negative ones included, goes through Format.zahl with 1 as its digit
            // argument and gets " L/min" appended.
            Text(if (sauerstoff.literProMinute.signum() == 0) "ohne" else Format.zahl(sauerstoff.literProMinute, 1) + " L/min", style = MaterialTheme.typography.titleSmall)
          }
        }
      }
    }
    Hinweis("Jede Angabe gilt bis zur n\u00e4chsten. Erfassen und \u00e4ndern geht im Browser unter Vitalwerte \u2192 Sauerstoffgabe.")
  }

  /**
   * Several identical "Abbrechen" labels are kept as separate values, each used at its own slot.
   */
  internal val rowUhrzeitAbbrechen: @Composable RowScope.() -> Unit = {
    Text("Abbrechen")
  }

  internal val rowUhrzeitUebernehmen: @Composable RowScope.() -> Unit = {
    Text("\u00dcbernehmen")
  }

  internal val textUhrzeitTitel: @Composable () -> Unit = {
    Text("Uhrzeit")
  }

  /**
   * The content is static and describes manual entry on the phone, marked by an accent-toned
   * badge.
   */
  internal val columnStandardEingabe: @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
      SymbolFeld(Symbole.notiz, 36.dp)
      Spacer(Modifier.width(12.dp))
      Column(Modifier.weight(1f)) {
        Text("Standard-Eingabe", style = MaterialTheme.typography.titleSmall)
        Text("Direkt am Handy eingetragen", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
      }
      Etikett("Von Hand", Ton.AKZENT)
    }
  }

  internal val iconUhrzeit: @Composable () -> Unit = {
    Icon(Symbole.uhr, "Uhrzeit w\u00e4hlen")
  }

  internal val textLoeschenTitel: @Composable () -> Unit = {
    Text("Wert l\u00f6schen?")
  }

  internal val rowLoeschenAbbrechen: @Composable RowScope.() -> Unit = {
    Text("Abbrechen")
  }

  internal val iconDatum: @Composable () -> Unit = {
    Icon(Symbole.termin, "Datum w\u00e4hlen")
  }

  /**
   * The onSurfaceVariant tint keeps the delete icon muted next to the value.
   */
  internal val iconLoeschen: @Composable () -> Unit = {
    Icon(Symbole.papierkorb, "Wert l\u00f6schen", tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  /**
   * The error color marks this as the destructive confirm action of the delete dialog.
   */
  internal val rowLoeschen: @Composable RowScope.() -> Unit = {
    Text("L\u00f6schen", color = MaterialTheme.colorScheme.error)
  }

  internal val iconWertErfassen: @Composable () -> Unit = {
    Icon(Symbole.plus, "Wert erfassen")
  }

  internal val rowDatumAbbrechen: @Composable RowScope.() -> Unit = {
    Text("Abbrechen")
  }

  internal val rowDatumUebernehmen: @Composable RowScope.() -> Unit = {
    Text("\u00dcbernehmen")
  }

  internal val rowAbbrechen: @Composable RowScope.() -> Unit = {
    Text("Abbrechen")
  }
}
