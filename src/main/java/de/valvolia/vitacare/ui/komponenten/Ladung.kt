package de.valvolia.vitacare.ui.komponenten

/**
 * Einheitlicher Ladezustand, wie ihn [rememberLadung] liefert.
 */
class Ladung<T>(
    /** Die geladenen Daten, sobald vorhanden. */
    val daten: T?,
    /** Ein aufgetretener Fehler, sonst null. */
    val fehler: Throwable?,
    /** Ob gerade geladen wird. */
    val laedt: Boolean,
    /** Erzwingt ein erneutes Laden. */
    val neu: () -> Unit,
)
