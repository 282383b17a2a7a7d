/*
 * Lists the fixed send intervals and labels them, so 180 becomes "3 Std." while 45 and 90 stay in
 * minutes.
 */
package de.valvolia.vitacare.daten

/** Die wählbaren Sendetakte, in Minuten. */
val SENDETAKTE = listOf(15, 30, 60, 180, 360, 1440)

/** Klartext zum Takt: volle Stunden in Std., sonst in Min. */
fun taktText(minuten: Int): String = when {
    minuten < 60 -> "$minuten Min."
    minuten % 60 == 0 -> "${minuten / 60} Std."
    else -> "$minuten Min."
}
