/*
 * Orders measurements by ascending time, the older one first, and null times sort first.
 */
package de.valvolia.vitacare.ui.vitalwerte

import de.valvolia.vitacare.daten.Messwert

internal class MesswertZeitAufsteigendDetail : Comparator<Messwert> {
    override fun compare(links: Messwert, rechts: Messwert): Int =
        compareValues(links.zeit, rechts.zeit)
}
