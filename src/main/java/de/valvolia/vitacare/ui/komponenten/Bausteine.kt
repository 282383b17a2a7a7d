package de.valvolia.vitacare.ui.komponenten

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Leerer Zeileninhalt. */
val leererZeileninhalt: @Composable RowScope.() -> Unit = {}

/** Zurück-Symbol. */
val zurueckSymbol: @Composable () -> Unit = {
  Icon(Symbole.zurueck, "Zurück")
}

/** Kleines Sperrsymbol für nicht änderbare Werte. */
val nichtAenderbarSymbol: @Composable () -> Unit = {
  Icon(
      Symbole.schloss,
      "Nicht änderbar",
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
  )
}

/** Knopftext „Erneut versuchen“. */
val erneutVersuchenText: @Composable RowScope.() -> Unit = {
  Text("Erneut versuchen")
}
