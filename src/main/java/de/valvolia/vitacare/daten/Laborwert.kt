/*
 * Immutable record of one lab result: an exact BigDecimal reading with optional unit, lower and
 * upper reference bounds, and an Instant timestamp.
 */
package de.valvolia.vitacare.daten

import java.math.BigDecimal
import java.time.Instant

data class Laborwert(
    val id: String,
    val code: String,
    val name: String,
    val kategorie: String,
    val stellen: Int,
    val wert: BigDecimal,
    val vergleich: String?,
    val einheit: String?,
    val refUnten: BigDecimal?,
    val refOben: BigDecimal?,
    val kennzeichen: String?,
    val zeit: Instant,
    val labor: String?,
    val notiz: String?,
)
