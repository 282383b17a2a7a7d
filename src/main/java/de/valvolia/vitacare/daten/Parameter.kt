package de.valvolia.vitacare.daten

/** Eine Labor-Kennzahl mit ihren Werten. */
data class Parameter(
    val code: String,
    val name: String,
    val kategorie: String,
    val werte: List<Laborwert>,
) {
    /** Der zuletzt aufgeführte Wert. */
    val letzter: Laborwert get() = werte.last()
}
