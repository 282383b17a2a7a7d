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
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared label and button contents used by the drinking mode screens.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsTrinkModus {
  /**
   * The first argument is the key handed to the runtime with this lambda, and false is its tracked
   * flag. The block shows the fixed text in the default style.
   */
  internal val `lambda$726834074`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    726834074,
    false,
    @Composable fun RowScope.() {
      Text(text = "Weiter")
    },
  ) as @Composable (RowScope.() -> Unit)

  /**
   * Several fields show the same Abbrechen text as separate instances. Editing one changes only
   * the places that use that field, so every copy must be changed to keep the wording consistent.
   */
  internal val `lambda$20237468`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    20237468,
    false,
    @Composable fun RowScope.() {
      Text(text = "Abbrechen")
    },
  ) as @Composable (RowScope.() -> Unit)

  /**
   * Has no row receiver, which suits slots such as a text field label; this one asks for the room
   * PIN.
   */
  internal val `lambda$-945556575`: @Composable () -> Unit = composableLambdaInstance(
    -945556575,
    false,
    @Composable fun() {
      Text(text = "Zimmer-PIN")
    },
  ) as @Composable () -> Unit

  internal val `lambda$-1714373966`: @Composable () -> Unit = composableLambdaInstance(
    -1714373966,
    false,
    @Composable fun() {
      Text(text = "PIN")
    },
  ) as @Composable () -> Unit

  internal val `lambda$1673959092`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    1673959092,
    false,
    @Composable fun RowScope.() {
      Text(text = "Ändern")
    },
  ) as @Composable (RowScope.() -> Unit)

  internal val `lambda$1701271636`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    1701271636,
    false,
    @Composable fun RowScope.() {
      // The color is read from MaterialTheme during composition, so it follows the error color of
      // the enclosing theme rather than a fixed value.
      Text(text = "Trink-Modus beenden", color = MaterialTheme.colorScheme.error)
    },
  ) as @Composable (RowScope.() -> Unit)

  internal val `lambda$-1265964345`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    -1265964345,
    false,
    @Composable fun RowScope.() {
      Text(text = "Fertig")
    },
  ) as @Composable (RowScope.() -> Unit)

  /**
   * Beenden in the error color, together with the Abbrechen, question and explanation fields after
   * it, makes up the texts for confirming the end of drinking mode.
   */
  internal val `lambda$299205691`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    299205691,
    false,
    @Composable fun RowScope.() {
      Text(text = "Beenden", color = MaterialTheme.colorScheme.error)
    },
  ) as @Composable (RowScope.() -> Unit)

  internal val `lambda$-1422796995`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    -1422796995,
    false,
    @Composable fun RowScope.() {
      Text(text = "Abbrechen")
    },
  ) as @Composable (RowScope.() -> Unit)

  internal val `lambda$1124520770`: @Composable () -> Unit = composableLambdaInstance(
    1124520770,
    false,
    @Composable fun() {
      Text(text = "Trink-Modus beenden?")
    },
  ) as @Composable () -> Unit

  internal val `lambda$-1883964221`: @Composable () -> Unit = composableLambdaInstance(
    -1883964221,
    false,
    @Composable fun() {
      // The explanation names a fixed menu path, so this literal must change if that settings
      // navigation is renamed.
      Text(text = "Das Gerät zeigt danach wieder die normale App. Den Trink-Modus startet man unter Mehr → Einstellungen → Trink-Modus neu.")
    },
  ) as @Composable () -> Unit

  internal val `lambda$-955135476`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    -955135476,
    false,
    @Composable fun RowScope.() {
      Text(text = "Fertig")
    },
  ) as @Composable (RowScope.() -> Unit)

  /**
   * Has the same text and color as the earlier Trink-Modus beenden field, but it is a separate
   * instance with its own key, so the two change independently.
   */
  internal val `lambda$1160889693`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    1160889693,
    false,
    @Composable fun RowScope.() {
      Text(text = "Trink-Modus beenden", color = MaterialTheme.colorScheme.error)
    },
  ) as @Composable (RowScope.() -> Unit)

  internal val `lambda$2141357176`: @Composable () -> Unit = composableLambdaInstance(
    2141357176,
    false,
    @Composable fun() {
      Text(text = "Trinkprotokoll ändern")
    },
  ) as @Composable () -> Unit

  internal val `lambda$-634829463`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    -634829463,
    false,
    @Composable fun RowScope.() {
      Text(text = "Eintragen")
    },
  ) as @Composable (RowScope.() -> Unit)

  internal val `lambda$-224219097`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    -224219097,
    false,
    @Composable fun RowScope.() {
      Text(text = "Abbrechen")
    },
  ) as @Composable (RowScope.() -> Unit)

  internal val `lambda$-1351216303`: @Composable () -> Unit = composableLambdaInstance(
    -1351216303,
    false,
    @Composable fun() {
      // Menge in ml appears twice. The unit is only label text, and nothing here limits or
      // converts the entered amount.
      Text(text = "Menge in ml")
    },
  ) as @Composable () -> Unit

  internal val `lambda$993155066`: @Composable () -> Unit = composableLambdaInstance(
    993155066,
    false,
    @Composable fun() {
      // The HH:MM hint is only a label, and nothing in this object checks the format of the
      // entered time.
      Text(text = "Uhrzeit (HH:MM)")
    },
  ) as @Composable () -> Unit

  internal val `lambda$-1219437957`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    -1219437957,
    false,
    @Composable fun RowScope.() {
      Text(text = "Menge speichern")
    },
  ) as @Composable (RowScope.() -> Unit)

  internal val `lambda$939646137`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    939646137,
    false,
    @Composable fun RowScope.() {
      Text(text = "Abbrechen")
    },
  ) as @Composable (RowScope.() -> Unit)

  internal val `lambda$1304953443`: @Composable () -> Unit = composableLambdaInstance(
    1304953443,
    false,
    @Composable fun() {
      Text(text = "Menge in ml")
    },
  ) as @Composable () -> Unit

  internal val `lambda$2112939360`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    2112939360,
    false,
    @Composable fun RowScope.() {
      // Eintrag aufheben, Aufheben, Abbrechen and the closing question are the texts for undoing
      // an entry, with the destructive choices drawn in the error color.
      Text(text = "Eintrag aufheben", color = MaterialTheme.colorScheme.error)
    },
  ) as @Composable (RowScope.() -> Unit)

  internal val `lambda$-1772225962`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    -1772225962,
    false,
    @Composable fun RowScope.() {
      Text(text = "Aufheben", color = MaterialTheme.colorScheme.error)
    },
  ) as @Composable (RowScope.() -> Unit)

  internal val `lambda$-2036873452`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    -2036873452,
    false,
    @Composable fun RowScope.() {
      Text(text = "Abbrechen")
    },
  ) as @Composable (RowScope.() -> Unit)

  internal val `lambda$471108207`: @Composable () -> Unit = composableLambdaInstance(
    471108207,
    false,
    @Composable fun() {
      Text(text = "Eintrag aufheben?")
    },
  ) as @Composable () -> Unit
}
