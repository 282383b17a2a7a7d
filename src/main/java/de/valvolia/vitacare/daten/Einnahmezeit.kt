package de.valvolia.vitacare.daten

import java.math.BigDecimal
import java.time.LocalTime

/**
 * Eine Einnahmezeit eines Medikaments.
 *
 * [wochentage]: die Wochentage der Einnahme.
 * [alleWochen]: Rhythmus in Wochen.
 */
data class Einnahmezeit(
    val uhrzeit: LocalTime?,
    val dosis: BigDecimal,
    val einheit: String,
    val wochentage: List<String>,
    val alleWochen: Int?,
)
