package de.valvolia.vitacare.ui

import de.valvolia.vitacare.ui.theme.Farbschema

/**
 * Gemeinsame Freigaben für die Ansichten: Navigation, Abmelden, Farbschema und Trink-Modus.
 */
class AppRahmen(
    val nav: Navigator,
    val auffrischen: Int,
    val abmelden: () -> Unit,
    /** Aktuelles Farbschema und Umschalter. */
    val farbschema: Farbschema,
    val setzeFarbschema: (Farbschema) -> Unit,
    /** Startet den Trink-Modus. */
    val starteTrinkModus: () -> Unit,
)
