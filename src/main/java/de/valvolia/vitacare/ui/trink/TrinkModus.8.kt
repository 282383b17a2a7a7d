/*
 * Drink-mode dialogs. NachtragDialog reads amount and time as raw text and validates the amount
 * range. It then checks the amount against residents' displayed totals and parses the time. Only
 * after these checks does it launch modell.nachtragen, and it closes through fertig only when the
 * save succeeds. NurBeenden handles the case where nothing can be changed here; it opens the
 * BeendenFragen confirmation on top of itself through a local flag. The two verwaltungSet helpers
 * write a selection into MutableState owned by the caller.
 */
package de.valvolia.vitacare.ui.trink

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.trink.TrinkModell
import de.valvolia.vitacare.trink.TrinkStand
import de.valvolia.vitacare.trink.TrinkTexte
import java.time.Instant
import kotlinx.coroutines.launch

/** Stores the chosen drink in the management view's state. */
private fun verwaltungSetGetraenk(getraenk: TrinkStand.Getraenk, state: MutableState<TrinkStand.Getraenk?>) {
    // This replaces any earlier selection; composables reading this state see the new drink on
    // their next recomposition.
    state.value = getraenk
}

/** Stores the chosen entry in the management view's state. */
private fun verwaltungSetEintrag(eintrag: TrinkStand.Eintrag, state: MutableState<TrinkStand.Eintrag?>) {
    state.value = eintrag
}

/** Asks before the drink mode is ended. */
@Composable
private fun BeendenFragen(abbrechen: () -> Unit, beenden: () -> Unit) {
    // Tapping outside the dialog and the "Weitertrinken erfassen" button both call abbrechen, so
    // only the confirm button ever calls beenden.
    AlertDialog(
        onDismissRequest = abbrechen,
        confirmButton = { TextButton(onClick = beenden) { Text("Dienst beenden") } },
        dismissButton = { TextButton(onClick = abbrechen) { Text("Weitertrinken erfassen") } },
        title = { Text("Trinkmenge erfassen?") },
        text = {
            Text(
                "Die Bewohnerliste ist ausgeblendet, solange sie erfasst wird. " +
                    "Mit „Dienst beenden“ geht es zur Liste der Bewohner."
            )
        },
    )
}

/**
 * Shown when nothing can be changed from here (no room PIN set, or the Zentrale not reachable):
 * the dialog can be closed, or the drink mode ended after a confirmation.
 */
@Composable
private fun NurBeenden(ohnePin: Boolean, schliessen: () -> Unit, beenden: () -> Unit) {
    // The flag is remembered inside this dialog, so the confirmation starts closed each time
    // NurBeenden enters composition and disappears with it.
    var beendenFragen by remember { mutableStateOf(false) }
    // "Erneut prüfen" only calls schliessen, exactly like dismissing, so any renewed check is up
    // to the caller.
    AlertDialog(
        onDismissRequest = schliessen,
        confirmButton = { Button(onClick = schliessen) { Text("Erneut prüfen") } },
        dismissButton = {
            TextButton(onClick = { beendenFragen = true }) { Text("Trink-Modus beenden") }
        },
        title = { Text("Zentrale nicht verfügbar") },
        text = {
            Text(
                if (ohnePin)
                    "Für die Zentrale ist kein Zimmer-PIN gesetzt. Ohne ihn lässt sich hier " +
                        "nichts ändern oder nachtragen – das geht im Portal. Gesetzt wird er im " +
                        "Portal unter Trinkprotokoll → Zentrale."
                else
                    "Die Zentrale ist nicht erreichbar. Nachtragen und Ändern gehen jetzt " +
                        "nur im Portal; der Trink-Modus lässt sich aber beenden."
            )
        },
    )
    // The confirmation is drawn on top of this dialog, and cancelling it only clears the flag,
    // which returns the user to this dialog.
    if (beendenFragen) {
        BeendenFragen(abbrechen = { beendenFragen = false }, beenden = beenden)
    }
}

/**
 * Enters a drink after the fact, with its amount and time of day.
 */
@Composable
private fun NachtragDialog(
    modell: TrinkModell,
    getraenk: TrinkStand.Getraenk,
    stand: TrinkStand,
    fertig: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Both fields hold raw text. The amount starts at the drink's default ml, and the time starts
    // at the current moment formatted in the residence's time zone.
    var menge by remember { mutableStateOf(getraenk.ml.toString()) }
    var uhrzeit by remember { mutableStateOf(TrinkTexte.uhr(Instant.now(), stand.zeitzone)) }
    var fehler by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = fertig,
        confirmButton = {
            Button(
                enabled = true,
                onClick = now@{
                    // Blank or unparsable text becomes 0 and fails the range test. For example,
                    // 250 passes, while 0 or 6000 show the message.
                    val ml = menge.trim().toIntOrNull() ?: 0
                    if (ml !in 1..5000) { fehler = "Bitte eine Menge von 1 bis 5000 ml eingeben."; return@now }
                    // This is true when some resident with a room has a displayed total exactly
                    // equal to the entered amount and has abendzusatz set. For example, entering
                    // 250 while such a resident shows 250 blocks a drink that is not an evening
                    // supplement.
                    val alleLaeuft = stand.bewohner.any { bewohner ->
                        val z = bewohner.zimmer.trim()
                        // Residents with a blank room are never compared.
                        if (z.isEmpty()) return@any false
                        // If computing the display throws, de is null and never equals ml, so that
                        // resident simply does not count.
                        val de = tryOrNull {
                            stand.anzeigeStand(modell.brett.state.value, bewohner, z).gesamt
                        }
                        de == ml && bewohner.abendzusatz == true
                    } ?: false
                    if (alleLaeuft == true && !getraenk.istAbendzusatz) {
                        fehler = "Als Abendzusatz ist diese Menge schon erfasst, könnte den freien Zusatz aber nicht mehr annehmen. Bitte eine andere Menge wählen."
                        return@now
                    }
                    // A time that parseUhr rejects stops here, before anything is sent.
                    val t = TrinkTexte.parseUhr(uhrzeit.trim(), stand.zeitzone)
                    if (t == null) { fehler = "Bitte eine Uhrzeit im Format HH:MM eingeben."; return@now }

                    fehler = null
                    // Role ids are read once at tap time, so later board changes do not alter a
                    // request that has already been launched.
                    val rollenIds = modell.brett.state.value.rollen.map { it.id }.toSet()

                    // The scope is tied to this composition. If the dialog leaves it, the
                    // coroutine is cancelled and fertig is not called.
                    scope.launch {
                        try {
                            modell.nachtragen(getraenk.id, ml, t, rollenIds)
                            // Only a successful save closes the dialog.
                            fertig()
                        } catch (e: Exception) {
                            // The dialog stays open so the entered amount and time are kept.
                            fehler = e.message
                                ?: if (e is java.io.IOException) { "Keine Verbindung zur Zentrale." }
                                else { "Die Zentrale konnte die Eingabe nicht speichern." }
                        }
                    }
                },
            ) { Text("Nachtragen") }
        },
        dismissButton = { TextButton(onClick = fertig) { Text("Abbrechen") } },
        title = { Text("${getraenk.bezeichnung} nachtragen") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Tragt die Menge ein, die ihr gezählt habt. Der Zeitpunkt macht den Eintrag " +
                        "für jede Person des Tages nachvollziehbar – und zählt auf jedem " +
                        "geteilten Dienstgerät, das die Zentrale erst am Abend erreicht, als " +
                        "eingetragen.",
                )
                // Both fields share one fehler, so a validation or save message appears under each
                // of them, and typing in either field clears it.
                OutlinedTextField(
                    value = uhrzeit,
                    onValueChange = { uhrzeit = it; fehler = null },
                    label = { Text("Uhrzeit (HH:MM)") },
                    singleLine = true,
                    isError = fehler != null,
                    supportingText = { fehler?.let { Text(it) } },
                )
                OutlinedTextField(
                    value = menge,
                    // Filter to digits: a text field accepts everything, and "250ml" does not make
                    // a satisfactory error state.
                    onValueChange = { menge = it.filter(Char::isDigit).take(4); fehler = null },
                    label = { Text("Menge in ml") },
                    singleLine = true,
                    isError = fehler != null,
                    supportingText = { fehler?.let { Text(it) } },
                )
            }
        },
    )
}

/** Runs the block and yields null if it throws. */
private fun tryOrNull(block: () -> Int?): Int? = try {
    // Only Exception is caught, so Errors still propagate to the caller.
    block()
} catch (e: Exception) {
    null
}
