/*
 * Arranges the content inside 24 dp padding: Kopfzeile on top, Fusszeile at the bottom, and
 * between them Stand and Eintraege, side by side or stacked depending on the measured space.
 */
package de.valvolia.vitacare.ui.trink

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.trink.TrinkModell
import de.valvolia.vitacare.trink.TrinkStand
import java.time.Instant

@Composable
private fun Inhalt(
    stand: TrinkStand,
    anzeige: TrinkModell.Anzeige,
    jetzt: Instant,
    farben: Farben,
) {
    // The padding sits on this box's modifier, so maxWidth and maxHeight already exclude it.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
    ) {
        // Wider than tall: show status and entries side by side.
        val zweispaltig = maxWidth > maxHeight

        Column(modifier = Modifier.fillMaxSize()) {
            Kopfzeile(stand, anzeige, farben)
            Spacer(Modifier.height(16.dp))
            if (zweispaltig) {
                // weight(1f) gives the row all leftover height, pushing Fusszeile to the bottom.
                Row(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(32.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Weights 1.2 to 1 split the width after the 32 dp gap: 652 dp leaves 620, so
                    // Stand gets about 338 dp and Eintraege about 282.
                    Stand(stand, jetzt, farben, modifier = Modifier.weight(1.2f))
                    Eintraege(stand, farben, modifier = Modifier.weight(1f))
                }
            } else {
                Stand(stand, jetzt, farben, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(16.dp))
                // Here the weight is vertical, so Eintraege fills the height that Stand leaves.
                Eintraege(stand, farben, modifier = Modifier.weight(1f).fillMaxWidth())
            }
            Fusszeile(stand, anzeige, farben)
        }
    }
}
