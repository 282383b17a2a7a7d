/*
 * Defines the main tabs, each pairing a visible title with an icon. Navigator keeps one back stack
 * per value and falls back to UEBERSICHT.
 */
package de.valvolia.vitacare.ui

import androidx.compose.ui.graphics.vector.ImageVector
import de.valvolia.vitacare.ui.komponenten.Symbole

/** Die fünf Hauptreiter. */
enum class Reiter(val titel: String, val symbol: ImageVector) {
    UEBERSICHT("Übersicht", Symbole.uebersicht),
    VITALWERTE("Vitalwerte", Symbole.vitalwerte),
    MEDIKAMENTE("Medikamente", Symbole.medikamente),
    ABGLEICH("Abgleich", Symbole.abgleich),
    MEHR("Mehr", Symbole.mehr),
}
