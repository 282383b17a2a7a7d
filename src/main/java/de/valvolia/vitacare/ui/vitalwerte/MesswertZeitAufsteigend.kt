/*
 * Orders measurements by time, oldest first; compareValues ranks a null time ahead of any set
 * time.
 */
package de.valvolia.vitacare.ui.vitalwerte

import de.valvolia.vitacare.daten.Messwert

internal class MesswertZeitAufsteigend : Comparator<Messwert> {
    /** Ordnet Messwerte nach Zeit, älteste zuerst. */
    override fun compare(links: Messwert, rechts: Messwert): Int =
        compareValues(links.zeit, rechts.zeit)
}
