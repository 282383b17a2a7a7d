package de.valvolia.vitacare.daten

/** Ein Medikament inkl. Einnahmezeiten. */
data class Medikament(
    val id: String,
    val name: String,
    val wirkstoff: String?,
    val staerke: String?,
    val form: String?,
    val grund: String?,
    val notiz: String?,
    val gruppe: String,
    val aktiv: Boolean,
    val zeiten: List<Einnahmezeit>,
)
