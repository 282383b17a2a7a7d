package de.valvolia.vitacare.daten

import java.math.BigDecimal
import java.time.Instant

/** Ein einzelner Messwert. */
data class Messwert(
    val id: String?,
    val typ: String,
    val wert: BigDecimal,
    val wert2: BigDecimal?,
    val einheit: String,
    val zeit: Instant,
    val quelle: String,
    val kanal: String?,
    val geraet: String?,
    val notiz: String?,
    val aenderbar: Boolean,
)
