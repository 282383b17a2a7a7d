/*
 * Orders measurements newest first by passing the two times to compareValues in swapped order.
 */
package de.valvolia.vitacare.ui.vitalwerte

import de.valvolia.vitacare.daten.Messwert

internal class MesswertZeitAbsteigend : Comparator<Messwert> {
    override fun compare(links: Messwert, rechts: Messwert): Int =
        compareValues(rechts.zeit, links.zeit)
}
