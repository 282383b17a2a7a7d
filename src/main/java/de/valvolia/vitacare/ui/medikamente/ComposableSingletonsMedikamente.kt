/*
 * Holds fixed composable lambdas for the medication UI: icons for stepping a week back or forward,
 * labelled rows for taken, skipped and undo, empty-state hints, and the list body. Each lambda is
 * built once on first read and then reused. listContent filters the active medications, draws one
 * group at a time and falls back to the card from columnKeinMedikament when nothing is active.
 */
package de.valvolia.vitacare.ui.medikamente

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.daten.MedJson
import de.valvolia.vitacare.daten.Medikament
import de.valvolia.vitacare.ui.komponenten.Gruppentitel
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Leer
import de.valvolia.vitacare.ui.komponenten.Symbole

/**
 * Composable-Lambdas, die in keinen übergebenen Parameter fallen, werden von
 * Compose einmalig als Singleton gehalten statt pro Komposition neu erzeugt.
 */
internal object ComposableSingletonsMedikamente {
    /**
     * The NONE mode builds the lambda on first access without any locking, and every later read
     * returns that same instance.
     */
    val iconWocheDavor: @Composable () -> Unit by lazy(LazyThreadSafetyMode.NONE) { @Composable {
        Icon(imageVector = Symbole.links, contentDescription = "Woche davor")
    } }

    val iconWocheDanach: @Composable () -> Unit by lazy(LazyThreadSafetyMode.NONE) { @Composable {
        Icon(imageVector = Symbole.weiter, contentDescription = "Woche danach")
    } }

    /**
     * Icon, a 6 dp gap and the label line up inside the caller's Row; rowAusgelassen below uses
     * the same layout.
     */
    val rowGenommen: @Composable RowScope.() -> Unit by lazy(LazyThreadSafetyMode.NONE) { @Composable {
        Icon(
            imageVector = Symbole.OK,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text("Genommen")
    } }

    val rowAusgelassen: @Composable RowScope.() -> Unit by lazy(LazyThreadSafetyMode.NONE) { @Composable {
        Icon(
            imageVector = Symbole.kreuz,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text("Ausgelassen")
    } }

    val textZuruecknehmen: @Composable RowScope.() -> Unit by lazy(LazyThreadSafetyMode.NONE) { @Composable {
        Text("Zurücknehmen")
    } }

    // Aktive Medikamente nach Gruppe, innerhalb der Gruppe alphabetisch nach Name
    val listContent: @Composable (List<Medikament>) -> Unit by lazy(LazyThreadSafetyMode.NONE) { @Composable list@{ liste ->
        val aktive = liste.filter { it.aktiv }
        // With no active entries, the card with the empty hint replaces the whole list, so the
        // browser note at the end is not shown either.
        if (aktive.isEmpty()) {
            Karte { columnKeinMedikament() }
            return@list
        }
        // This fixed key order sets the order of the groups on screen, and a medication whose
        // gruppe matches none of these keys is never shown.
        listOf("REGULAR", "AS_NEEDED", "EXTERNAL", "SELF").forEach { schluessel ->
            val gruppe = aktive.filter { it.gruppe == schluessel }.sortedBy { it.name.lowercase() }
            if (gruppe.isEmpty()) {
                return@forEach
            }
            // The heading gets the label from MedJson.gruppe and the member count as text, so
            // three entries show '3'.
            Gruppentitel(MedJson.gruppe(schluessel), gruppe.size.toString())
            gruppe.forEach { MedikamentKarte(it) }
        }
        Text(
            "Medikamente anlegen und ändern geht im Browser.",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    } }

    val columnKeinMedikament: @Composable ColumnScope.() -> Unit by lazy(LazyThreadSafetyMode.NONE) { @Composable {
        Leer("Noch kein Medikament eingetragen. Medikamente legst du im Browser an.")
    } }

    /**
     * Empty hint shown in a column when no saved state of the plan exists.
     */
    val columnKeinStand: @Composable ColumnScope.() -> Unit by lazy(LazyThreadSafetyMode.NONE) { @Composable {
        Leer("Noch kein Stand gespeichert. Den Medikationsplan nimmst du im Browser in die Historie auf.")
    } }
}
