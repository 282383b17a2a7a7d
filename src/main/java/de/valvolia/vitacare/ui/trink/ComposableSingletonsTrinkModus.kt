/*
 * Holds fixed Compose text contents for the drinking-mode UI. Each is created once as a field of
 * one object, so callers reuse the same composable lambda instead of building a new one on every
 * recomposition. Fields typed RowScope.() -> Unit fit row-based slots such as button content, and
 * plain () -> Unit fields fit label, title and body slots. Only the theme color is read, so there
 * is no required call order and no shared mutable data.
 */
package de.valvolia.vitacare.ui.trink

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared label and button contents used by the drinking mode screens.
internal object ComposableSingletonsTrinkModus {
  /**
   * Shows the fixed text in the default style.
   */
  internal val rowPinWeiter: @Composable RowScope.() -> Unit = {
    Text(text = "Weiter")
  }

  /**
   * Several fields show the same Abbrechen text as separate instances. Editing one changes only
   * the places that use that field, so every copy must be changed to keep the wording consistent.
   */
  internal val rowPinAbbrechen: @Composable RowScope.() -> Unit = {
    Text(text = "Abbrechen")
  }

  /**
   * Has no row receiver, which suits slots such as a text field label; this one asks for the room
   * PIN.
   */
  internal val textZimmerPin: @Composable () -> Unit = {
    Text(text = "Zimmer-PIN")
  }

  internal val textPin: @Composable () -> Unit = {
    Text(text = "PIN")
  }

  internal val rowAendern: @Composable RowScope.() -> Unit = {
    Text(text = "Ändern")
  }

  internal val rowVerwaltungBeenden: @Composable RowScope.() -> Unit = {
    // The color is read from MaterialTheme during composition, so it follows the error color of
    // the enclosing theme rather than a fixed value.
    Text(text = "Trink-Modus beenden", color = MaterialTheme.colorScheme.error)
  }

  internal val rowVerwaltungFertig: @Composable RowScope.() -> Unit = {
    Text(text = "Fertig")
  }

  /**
   * Beenden in the error color, together with the Abbrechen, question and explanation fields after
   * it, makes up the texts for confirming the end of drinking mode.
   */
  internal val rowBeenden: @Composable RowScope.() -> Unit = {
    Text(text = "Beenden", color = MaterialTheme.colorScheme.error)
  }

  internal val rowBeendenAbbrechen: @Composable RowScope.() -> Unit = {
    Text(text = "Abbrechen")
  }

  internal val textBeendenTitel: @Composable () -> Unit = {
    Text(text = "Trink-Modus beenden?")
  }

  internal val textBeendenHinweis: @Composable () -> Unit = {
    // The explanation names a fixed menu path, so this literal must change if that settings
    // navigation is renamed.
    Text(text = "Das Gerät zeigt danach wieder die normale App. Den Trink-Modus startet man unter Mehr → Einstellungen → Trink-Modus neu.")
  }

  internal val rowFertig: @Composable RowScope.() -> Unit = {
    Text(text = "Fertig")
  }

  /**
   * Has the same text and color as rowVerwaltungBeenden, but it is a separate instance, so the two
   * change independently.
   */
  internal val rowTrinkModusBeenden: @Composable RowScope.() -> Unit = {
    Text(text = "Trink-Modus beenden", color = MaterialTheme.colorScheme.error)
  }

  internal val textTrinkprotokollAendern: @Composable () -> Unit = {
    Text(text = "Trinkprotokoll ändern")
  }

  internal val rowNachtragEintragen: @Composable RowScope.() -> Unit = {
    Text(text = "Eintragen")
  }

  internal val rowNachtragAbbrechen: @Composable RowScope.() -> Unit = {
    Text(text = "Abbrechen")
  }

  internal val textNachtragMenge: @Composable () -> Unit = {
    // Menge in ml appears twice. The unit is only label text, and nothing here limits or
    // converts the entered amount.
    Text(text = "Menge in ml")
  }

  internal val textNachtragUhrzeit: @Composable () -> Unit = {
    // The HH:MM hint is only a label, and nothing in this object checks the format of the
    // entered time.
    Text(text = "Uhrzeit (HH:MM)")
  }

  internal val rowMengeSpeichern: @Composable RowScope.() -> Unit = {
    Text(text = "Menge speichern")
  }

  internal val rowAendernAbbrechen: @Composable RowScope.() -> Unit = {
    Text(text = "Abbrechen")
  }

  internal val textAendernMenge: @Composable () -> Unit = {
    Text(text = "Menge in ml")
  }

  internal val rowEintragAufheben: @Composable RowScope.() -> Unit = {
    // Eintrag aufheben, Aufheben, Abbrechen and the closing question are the texts for undoing
    // an entry, with the destructive choices drawn in the error color.
    Text(text = "Eintrag aufheben", color = MaterialTheme.colorScheme.error)
  }

  internal val rowAufheben: @Composable RowScope.() -> Unit = {
    Text(text = "Aufheben", color = MaterialTheme.colorScheme.error)
  }

  internal val rowAufhebenAbbrechen: @Composable RowScope.() -> Unit = {
    Text(text = "Abbrechen")
  }

  internal val textAufhebenTitel: @Composable () -> Unit = {
    Text(text = "Eintrag aufheben?")
  }
}
