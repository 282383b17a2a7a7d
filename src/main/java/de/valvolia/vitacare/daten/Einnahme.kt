package de.valvolia.vitacare.daten

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalTime

/**
 * Eine Einnahme eines Medikaments.
 *
 * [faellig] ist der geplante Zeitpunkt; [genommen] ist der Zeitpunkt der dokumentierten Gabe.
 */
data class Einnahme(
    val id: String?,
    val medikament: String?,
    val name: String,
    val staerke: String?,
    val dosis: BigDecimal?,
    val einheit: String?,
    val faellig: Instant,
    /** Geplante Uhrzeit des Tages. */
    val uhrzeit: LocalTime?,
    val ganztaegig: Boolean,
    val geplant: Boolean,
    val bedarf: Boolean,
    val zustand: String,
    val genommen: Instant?,
    val notiz: String?,
) {
    /** Schlüssel der Einnahme: die [id], sonst Medikament und Fälligkeit. */
    val schluessel: String get() = id ?: "$medikament@$faellig"
}
