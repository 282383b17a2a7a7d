package de.valvolia.vitacare.ui.komponenten

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Leerer Zeileninhalt. */
val rowContentLambda: @Composable RowScope.() -> Unit = {}

/** Zurück-Symbol. */
val zurueckIconLambda: @Composable () -> Unit = {
  Icon(Symbole.zurueck, "Zurück")
}

/** Kleines Sperrsymbol für nicht änderbare Werte. */
val nichtAenderbarLambda: @Composable () -> Unit = {
  Icon(
      Symbole.schloss,
      "Nicht änderbar",
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
  )
}

/** Knopftext „Erneut versuchen“. */
val erneutVersuchenLambda: @Composable RowScope.() -> Unit = {
  Text("Erneut versuchen")
}
