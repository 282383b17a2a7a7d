package de.valvolia.vitacare.daten

/** Ein Kalendertermin. */
data class Kalendereintrag(
    val beginn: Long,
    val ende: Long,
    val ganztaegig: Boolean,
    val titel: String,
    val beschreibung: String
)
