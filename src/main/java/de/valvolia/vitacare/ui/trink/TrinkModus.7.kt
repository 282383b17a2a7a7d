/*
 * Renders a scrollable screen for editing one drinking day held in a TrinkStand, which it only
 * reads. Add, delete and reset buttons never change the data directly: they write the chosen
 * drink, the chosen entry or a true flag into the MutableState holders the caller passes in.
 * Acting on those values is left to whoever observes them. Only "Fertig" calls back directly,
 * through onZurueck.
 */
package de.valvolia.vitacare.ui.trink

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.trink.TrinkStand
import de.valvolia.vitacare.trink.TrinkTexte

@Composable
private fun verwaltungContent(
    stand: TrinkStand,
    nachtragGetraenk: MutableState<TrinkStand.Getraenk?>,
    loeschZiel: MutableState<TrinkStand.Eintrag?>,
    onZurueck: () -> Unit,
    zuruecksetzenFrage: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Trinkprotokoll ändern", style = MaterialTheme.typography.headlineSmall)
        Text("Nachtragen", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // One button per configured drink. A click stores that drink in nachtragGetraenk and
            // does not create an entry itself.
            stand.getraenke.forEach { getraenk ->
                OutlinedButton(onClick = {
                    nachtragGetraenk.value = getraenk
                }) {
                    Text("${getraenk.name} (${TrinkTexte.ml(getraenk.ml)})")
                }
            }
        }
        HorizontalDivider()
        Text("Einträge dieses Trinktags", style = MaterialTheme.typography.titleMedium)
        // With no entries, only this note appears and the loop below draws nothing.
        if (stand.eintraege.isEmpty()) Text("Heute noch nichts vermerkt.")
        // Neueste Einträge zuerst
        stand.eintraege.asReversed().forEach { eintrag ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the text column take all remaining width, which keeps the minus
                // button at the row's right edge.
                Column(modifier = Modifier.weight(1f)) {
                    // The "(geändert)" suffix is added only when eintrag.geaendert is true.
                    // Otherwise an empty string is appended.
                    Text(
                        "${TrinkTexte.uhr(eintrag.zeit, stand.zeitzone)} Uhr – ${eintrag.name} – " +
                            "${TrinkTexte.ml(eintrag.ml)}" +
                            if (eintrag.geaendert) " (geändert)" else ""
                    )
                    Text(
                        TrinkTexte.quelle(eintrag.quelle),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Marks this entry in loeschZiel for deletion. Nothing is removed from stand here.
                OutlinedButton(onClick = {
                    loeschZiel.value = eintrag
                }) { Text("−") }
            }
        }
        HorizontalDivider()
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Only raises the zuruecksetzenFrage flag. The reset itself is not done here.
            TextButton(onClick = { zuruecksetzenFrage.value = true }) {
                Text("Trinktag zurücksetzen")
            }
            // The weighted spacer pushes "Fertig" to the far end of the row.
            Spacer(Modifier.weight(1f))
            Button(onClick = onZurueck) { Text("Fertig") }
        }
    }
}
