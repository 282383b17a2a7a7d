/*
 * Sorts doctor visits by date in descending order, newest first.
 */
package de.valvolia.vitacare.ui.termine

import de.valvolia.vitacare.daten.Arztbesuch

// Alle Termine nach Datum, neuester zuerst.
class ArztbesuchDatumAbsteigend : Comparator<Arztbesuch> {
    override fun compare(a: Arztbesuch, b: Arztbesuch): Int = compareValues(b.datum, a.datum)
}
