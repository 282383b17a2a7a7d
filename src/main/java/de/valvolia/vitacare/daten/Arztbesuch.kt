/*
 * Holds one doctor's visit. The time, end date and all text fields are optional.
 */
package de.valvolia.vitacare.daten

import java.time.LocalDate
import java.time.LocalTime

data class Arztbesuch(
    val id: String,
    val art: String,
    val datum: LocalDate,
    val uhrzeit: LocalTime?,
    val bis: LocalDate?,
    val praxis: String?,
    val fach: String?,
    val anlass: String?,
    val notizen: String?,
)
