package de.valvolia.vitacare.ui.trink

import androidx.compose.ui.graphics.Color

/** Farbpalette des Trink-Bereichs. */
internal data class Farben(
    val grund: Color,
    val flaeche: Color,
    val schrift: Color,
    val leise: Color,
    val blau: Color,
    val blauHell: Color,
    val rot: Color,
    val orange: Color,
    val leiste: Color,
)
