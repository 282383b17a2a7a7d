/*
 * Draws a header row with today's date in bold on the left and a pill-shaped badge on the right
 * that shows whether the data is live or, if not, when it was fetched.
 */
package de.valvolia.vitacare.ui.trink

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.valvolia.vitacare.trink.TrinkModell
import de.valvolia.vitacare.trink.TrinkStand
import de.valvolia.vitacare.trink.TrinkTexte

@Composable
private fun Kopfzeile(stand: TrinkStand, anzeige: TrinkModell.Anzeige, farben: Farben) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The date comes from the stand's instant in its own zone, stand.zeitzone.
        val datum = TrinkTexte.datum(stand.jetzt.atZone(stand.zeitzone).toLocalDate())
        // weight(1f) gives the date all width the badge leaves free, so a long date wraps instead
        // of pushing the badge out.
        Text(
            datum,
            modifier = Modifier.weight(1f),
            color = farben.schrift,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 36.sp,
        )
        // When not live and geholt is set, this yields "nicht live · Stand " plus the formatted
        // time; if geholt is null, orEmpty leaves just "nicht live".
        val text = if (anzeige.live) "live"
        else "nicht live" + anzeige.geholt?.let { " · Stand " + TrinkTexte.uhr(it, stand.zeitzone) }.orEmpty()
        Spacer(Modifier.width(12.dp))
        // percent = 50 rounds both ends into a pill; green shades mark live, the theme's light
        // blue and muted colours mark not live.
        Surface(
            shape = RoundedCornerShape(percent = 50),
            color = if (anzeige.live) Color(0xFFDCFCE7) else farben.blauHell,
        ) {
            Text(
                text,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                color = if (anzeige.live) Color(0xFF166534) else farben.leise,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
