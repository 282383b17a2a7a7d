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

/** Die Liniensymbole der App. */
object Symbole {
    val zurueck = symbol("zurueck", "M19 12H5M11 6l-6 6 6 6")
    val links = symbol("links", "M15 6l-6 6 6 6")
    val weiter = symbol("weiter", "M9 6l6 6-6 6")
    val pfeilRechts = symbol("pfeilRechts", "M5 12h14M13 6l6 6-6 6")
    val plus = symbol("plus", "M12 5v14M5 12h14")
    val kreuz = symbol("kreuz", "M6 6l12 12M18 6L6 18")
    val OK = symbol("OK", "M5 12l5 5L20 7")
    val mehr = symbol("mehr", "M5 12h.01M12 12h.01M19 12h.01")
    val info = symbol("info", "M3 12a9 9 0 1 0 18 0a9 9 0 1 0-18 0", "M12 11v5M12 8h.01")
    val warnung = symbol("warnung", "M12 3L2 20h20z", "M12 9v5M12 17h.01")
    val uhr = symbol("uhr", "M3 12a9 9 0 1 0 18 0a9 9 0 1 0-18 0", "M12 7v5l3 3")
    val termin = symbol("termin", "M4 6h16v14H4zM4 10h16M8 3v4M16 3v4")
    val kalenderPlus = symbol("kalenderPlus", "M4 6h16v14H4zM4 10h16M8 3v4M16 3v4", "M12 12v6M9 15h6")
    val uebersicht = symbol("uebersicht", "M3 11l9-8 9 8M5 9v11h14V9")
    val vitalwerte = symbol("vitalwerte", "M4 4v16h16", "M8 15l4-5 3 3 5-6")
    val puls = symbol("puls", "M3 12h4l3-8 4 16 3-8h4")
    val herz = symbol("herz", "M12 20s-8-5-8-11a4 4 0 0 1 8-1a4 4 0 0 1 8 1c0 6-8 11-8 11z")
    val lunge = symbol("lunge", "M12 4v7l-3 2M12 11l3 2", "M8 8c-3 1-4 6-4 10 0 1 1 2 4 0zM16 8c3 1 4 6 4 10 0 1-1 2-4 0z")
    val druck = symbol("druck", "M4 18a8 8 0 1 1 16 0", "M12 18l4-6")
    val waage = symbol("waage", "M4 4h16v16H4z", "M8 10a5 5 0 0 1 8 0M12 10l1-2")
    val groesse = symbol("groesse", "M12 3v18M8 7l4-4 4 4M8 17l4 4 4-4")
    val medikamente = symbol("medikamente", "M10.5 20.5a5 5 0 0 1-7-7l6-6a5 5 0 0 1 7 7z", "M8.5 8.5l7 7")
    val arztbesuche = symbol("arztbesuche", "M4 4h16v16H4z", "M12 8v8M8 12h8")
    val abgleich = symbol("abgleich", "M4 12a8 8 0 0 1 14-5l2 2M20 4v5h-5", "M20 12a8 8 0 0 1-14 5l-2-2M4 20v-5h5")
    val aktualisieren = symbol("aktualisieren", "M20 12a8 8 0 1 1-3-6.2M20 4v5h-5")
    val sensor = symbol("sensor", "M7 3h10v18H7z", "M9 12h2l1-3 1 6 1-3h1")
    val auge = symbol("auge", "M2 12s4-7 10-7 10 7 10 7-4 7-10 7S2 12 2 12z", "M9 12a3 3 0 1 0 6 0a3 3 0 1 0-6 0")
    val einstellungen = symbol("einstellungen", "M9 12a3 3 0 1 0 6 0a3 3 0 1 0-6 0", "M12 2v3M12 19v3M2 12h3M19 12h3M5 5l2 2M17 17l2 2M5 19l2-2M17 7l2-2")
    val regler = symbol("regler", "M4 7h16M4 17h16", "M9 4v6M15 14v6")
    val extern = symbol("extern", "M14 4h6v6M20 4l-9 9", "M18 14v6H4V6h6")
    val mail = symbol("mail", "M3 6h18v12H3z", "M3 6l9 7 9-7")
    val notiz = symbol("notiz", "M4 20h4L19 9l-4-4L4 16z")
    val papierkorb = symbol("papierkorb", "M4 7h16M9 7V4h6v3", "M6 7l1 13h10l1-13")
    val person = symbol("person", "M8 7a4 4 0 1 0 8 0a4 4 0 1 0-8 0", "M4 21a8 8 0 0 1 16 0")
    val schild = symbol("schild", "M12 3l8 3v6c0 5-3.5 8-8 9-4.5-1-8-4-8-9V6z")
    val schloss = symbol("schloss", "M5 11h14v10H5z", "M8 11V7a4 4 0 0 1 8 0v4")
    val trennen = symbol("trennen", "M9 15l-2 2a3 3 0 0 1-4-4l2-2M15 9l2-2a3 3 0 0 1 4 4l-2 2", "M8 8L5 5M16 16l3 3")
    val tropfen = symbol("tropfen", "M12 3C9 8 6 11 6 15a6 6 0 0 0 12 0c0-4-3-7-6-12z")
}
