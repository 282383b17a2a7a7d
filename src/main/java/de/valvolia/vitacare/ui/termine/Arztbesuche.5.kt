/*
 * Draws one list row for a past doctor visit. A decorative check icon sits on the left, a text
 * column fills the middle, and an icon button on the right calls the caller's oeffnen callback.
 * The row holds no state of its own.
 */
package de.valvolia.vitacare.ui.termine

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.daten.Arztbesuch
import de.valvolia.vitacare.daten.Format
import de.valvolia.vitacare.daten.MedJson
import de.valvolia.vitacare.ui.komponenten.Symbole

@Composable
private fun VergangenZeile(arztbesuch: Arztbesuch, oeffnen: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            Symbole.OK,
            null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the column all width left over after the icon and button, so the button
        // stays at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            // When uhrzeit is null only the formatted date shows; otherwise " · ", the time from
            // MedJson.uhr and " Uhr" are appended.
            Text(
                Format.datum(arztbesuch.datum) + arztbesuch.uhrzeit.let { u ->
                    if (u == null) "" else " · ${MedJson.uhr(u)} Uhr"
                },
                style = MaterialTheme.typography.titleSmall,
            )
            // listOfNotNull drops a null praxis or gruppe result. If both are null, this line
            // renders empty.
            Text(
                listOfNotNull(arztbesuch.praxis, gruppe(arztbesuch)).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Notizen haben Vorrang, sonst wird der Anlass gezeigt
            (arztbesuch.notizen ?: arztbesuch.anlass)?.let {
                // maxLines = 2 cuts long notes off after two lines.
                Text("Notiz: $it", maxLines = 2, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Only this button opens the details; the row itself has no click handler.
        IconButton(onClick = oeffnen) {
            Icon(
                Symbole.MEHR,
                contentDescription = "Details anzeigen",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
