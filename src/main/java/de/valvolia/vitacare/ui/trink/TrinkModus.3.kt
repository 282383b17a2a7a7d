/*
 * Renders the drinking status as a gauge beside a text column. Stand draws Glas first, then picks
 * one text state from TrinkStand: not ready, limit reached, or amount remaining. Unless the status
 * is not ready, it then shows the total against the limit and, when known, the time of the last
 * drink. Glas scales its fill so that reaching the limit lands on the red line drawn 10% below the
 * top.
 */
package de.valvolia.vitacare.ui.trink

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.valvolia.vitacare.trink.TrinkStand
import de.valvolia.vitacare.trink.TrinkTexte
import java.time.Instant

@Composable
private fun Stand(stand: TrinkStand, jetzt: Instant, farben: Farben, modifier: Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glas(stand, farben)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            if (!stand.bereit) {
                Text("Die Zentrale wartet auf ihre Einstellungen aus Vitacare.", color = farben.schrift, fontSize = 22.sp)
                // Column is inline, so this return leaves Stand itself and skips every line below.
                return
            }
            if (stand.erreicht) {
                Text(
                    "Für heute ist die Trinkmenge erreicht",
                    color = farben.rot,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 38.sp,
                )
            } else {
                Text("Heute noch", color = farben.schrift, fontSize = 24.sp)
                // The remaining amount turns orange when stand.knapp is set.
                Text(
                    TrinkTexte.ml(stand.restMl),
                    color = if (stand.knapp) farben.orange else farben.schrift,
                    fontSize = 76.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 80.sp,
                )
                // The first drink whose symbol matches GLASS, ignoring case, supplies the size for
                // the estimate. The estimate appears only when TrinkTexte.ungefaehr returns
                // non-empty text.
                val groesstesGlas = stand.getraenke.firstOrNull { it.symbol.equals("GLASS", ignoreCase = true) }
                TrinkTexte.ungefaehr(stand.restMl, groesstesGlas?.ml).takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = farben.leise, fontSize = 22.sp)
                }
            }
            // For example, 2300 of 2000 ml gives 300, which is appended as the amount over the
            // limit. At or below the limit, nothing is appended.
            val ueber = stand.gesamtMl - stand.limitMl
            Text(
                "Getrunken: ${TrinkTexte.ml(stand.gesamtMl)} von ${TrinkTexte.ml(stand.limitMl)}" +
                    if (ueber > 0) " – ${TrinkTexte.ml(ueber)} über dem Limit" else "",
                color = farben.leise,
                fontSize = 18.sp,
            )
            // When no last drink is recorded, this line is omitted.
            stand.zuletzt?.let { zeit ->
                Text(
                    "Zuletzt: ${TrinkTexte.uhr(zeit, stand.zeitzone)} Uhr · ${TrinkTexte.seit(jetzt, zeit)}",
                    color = farben.leise,
                    fontSize = 18.sp,
                )
            }
        }
    }
}

@Composable
private fun Glas(stand: TrinkStand, farben: Farben) {
    // For example, 1000 of 2000 ml fills 0.45 of the height, and exactly 2000 fills 0.9. Any
    // amount above about 2222 ml clamps to 1. A limit of 0 leaves the glass empty.
    val anteil = if (stand.limitMl > 0) (stand.gesamtMl.toFloat() / stand.limitMl * 0.9f).coerceIn(0f, 1f) else 0f
    Canvas(modifier = Modifier.size(width = 130.dp, height = 200.dp)) {
        val kante = 6.dp.toPx()
        val ecke = CornerRadius(14.dp.toPx())
        drawRoundRect(farben.blauHell, cornerRadius = ecke)
        // The fill is anchored to the bottom edge and grows upward.
        val fuellHoehe = size.height * anteil
        drawRoundRect(
            farben.blau,
            topLeft = Offset(0f, size.height - fuellHoehe),
            size = Size(size.width, fuellHoehe),
            cornerRadius = ecke,
        )
        // This line at 10% from the top matches the 0.9 fill reached at the limit.
        drawLine(
            farben.rot,
            start = Offset(0f, size.height * 0.1f),
            end = Offset(size.width, size.height * 0.1f),
            strokeWidth = 5.dp.toPx(),
        )
        // The outline is drawn last so it stays visible over the fill.
        drawRoundRect(farben.schrift, cornerRadius = ecke, style = Stroke(width = kante))
    }
}
