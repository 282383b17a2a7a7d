/*
 * Draws a small line chart of timestamped measurements on a Compose Canvas. Values and
 * epoch-millisecond times are converted to floats and their minima and maxima computed, then each
 * point is scaled into the canvas, joined in list order into one rounded stroke, and the last
 * entry is marked with a dot.
 */
package de.valvolia.vitacare.ui.komponenten

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import java.math.BigDecimal
import java.time.Instant

/**
 * Minimaler Verlaufsplot für mehrfach erfasste Vitalparameter.
 *
 * Zeichnet die Punkte als gerundete Linie und einen Endpunkt-Marker;
 * mit weniger als zwei Punkten wird nichts gerendert.
 */
@Composable
fun Verlaufslinie(
    werte: List<Pair<Instant, BigDecimal>>,
    farbe: Color,
    beschreibung: String,
    hoehe: Dp = 36.dp,
    modifier: Modifier = Modifier,
) {
    // Fewer than two points emit nothing, which also keeps min() and max() below from throwing on
    // an empty list.
    if (werte.size < 2) return
    val zeiten = werte.map { it.first.toEpochMilli().toFloat() }
    val werte = werte.map { it.second.toFloat() }
    val minW = werte.min()
    val maxW = werte.max()
    val minT = zeiten.min()
    val maxT = zeiten.max()
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(hoehe)
            .semantics { contentDescription = beschreibung },
    ) {
        val breite = size.width
        val hoeheZeichnung = size.height
        val innenRand = 3.dp.toPx()
        // Time maps linearly across the width, e.g. 0, 500 and 1000 ms land at 0, half and full
        // width; equal times put every point at the centre.
        fun x(t: Float): Float = if (maxT == minT) breite / 2f else (t - minT) / (maxT - minT) * breite
        // Larger values sit higher, kept 3 dp from both edges; with min 60 and max 100, a value of
        // 80 lands at mid-height.
        fun y(w: Float): Float =
            if (maxW == minW) hoeheZeichnung / 2f
            else innenRand + (1f - (w - minW) / (maxW - minW)) * (hoeheZeichnung - 2 * innenRand)

        val pfad = Path()
        zeiten.indices.forEach { i ->
            val px = x(zeiten[i])
            val py = y(werte[i])
            if (i == 0) pfad.moveTo(px, py) else pfad.lineTo(px, py)
        }
        drawPath(
            path = pfad,
            color = farbe,
            style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
        // Letzter Punkt der Liste als Endpunkt-Marker.
        val ex = x(zeiten.last())
        val ey = y(werte.last())
        drawCircle(color = farbe, radius = 3.dp.toPx(), center = Offset(ex, ey))
    }
}
