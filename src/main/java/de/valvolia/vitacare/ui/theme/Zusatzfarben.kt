package de.valvolia.vitacare.ui.theme

import androidx.compose.ui.graphics.Color

/** Zusätzliche Farben des App-Themes. */
data class Zusatzfarben(
    val erfolg: Color,
    val erfolgFlaeche: Color,
    val warnung: Color,
    val warnungFlaeche: Color,
    val fehlerFlaeche: Color,
    val hinweisFlaeche: Color,
    val gedaempft: Color,
    val kontur: Color,
)
