/*
 * Builds a 24x24 dp vector icon whose viewport matches its size, so path coordinates map one unit
 * to one dp.
 */
package de.valvolia.vitacare.ui.komponenten

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Baut ein einfarbiges Liniensymbol aus ein oder mehreren SVG-Pfaden (Viewport 24x24).
 */
internal fun symbol(name: String, vararg pfade: String): ImageVector =
    ImageVector.Builder(name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f).apply {
        // Every path gets the same black 2-unit round stroke and no fill, so all strokes look
        // alike; with no paths the icon is empty.
        for (pfad in pfade) {
            addPath(
                pathData = addPathNodes(pfad),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()
