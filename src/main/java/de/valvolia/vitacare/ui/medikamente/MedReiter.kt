/*
 * Enumerates three areas, each with the title shown for it.
 */
package de.valvolia.vitacare.ui.medikamente

/** Die drei Bereiche. */
enum class MedReiter(val titel: String) {
    AKTUELL("Aktuell"),
    EINNAHMEN("Einnahmen"),
    HISTORIE("Historie"),
}
