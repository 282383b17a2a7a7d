/*
 * Defines the measurable value kinds with their labels, unit, decimal places and allowed range,
 * plus a second range for the second value of blood pressure. pruefe turns user input into a
 * checked number, wert formats stored values for display, and von maps a stored type string back
 * to its kind.
 */
package de.valvolia.vitacare.daten

import java.math.BigDecimal

/**
 * Welche Messwerte sich erfassen lassen, mit ihren Grenzen.
 */
enum class Messart(
    val typ: String,
    val titel: String,
    val kurz: String,
    val einheit: String,
    val stellen: Int,
    val min: BigDecimal,
    val max: BigDecimal,
    /** Grenzen des zweiten Werts, nur bei Wertepaaren (Blutdruck) gesetzt. */
    val min2: BigDecimal? = null,
    val max2: BigDecimal? = null,
) {
    SPO2("SPO2", "Sauerstoffsättigung", "SpO₂", "%", 0, BigDecimal(50), BigDecimal(100)),
    PULS("PULSE", "Puls", "Puls", "bpm", 0, BigDecimal(20), BigDecimal(250)),
    BLUTDRUCK(
        "BLOOD_PRESSURE", "Blutdruck", "Blutdruck", "mmHg", 0,
        BigDecimal(50), BigDecimal(300), BigDecimal(20), BigDecimal(200),
    ),
    GEWICHT("WEIGHT", "Gewicht", "Gewicht", "kg", 1, BigDecimal(20), BigDecimal(400)),
    GROESSE("HEIGHT", "Körpergröße", "Körpergröße", "cm", 0, BigDecimal(30), BigDecimal(250)),
    ;

    val paar: Boolean get() = min2 != null

    /**
     * Prüft die Eingabe (Komma oder Punkt als Dezimaltrenner) gegen die erlaubte
     * Spanne und gibt den geparsten Wert zurück.
     */
    fun pruefe(text: String, zweiter: Boolean = false): Result<BigDecimal> {
        // Commas become dots first, so "72,5" parses as 72.5, and any non-number fails here.
        val wert = text.trim().replace(',', '.').toBigDecimalOrNull()
            ?: return Result.failure(IllegalArgumentException("Bitte eine Zahl angeben"))
        // Kinds without a second range check a second value against the first range, so PULS with
        // zweiter still accepts 20 to 250.
        val lo = if (zweiter) min2 ?: min else min
        val hi = if (zweiter) max2 ?: max else max
        if (wert < lo || wert > hi) {
            return Result.failure(
                IllegalArgumentException(
                    "Erlaubt: ${Format.zahl(lo, 0)} bis ${Format.zahl(hi, 0)} $einheit",
                ),
            )
        }
        return Result.success(wert)
    }

    /** Wert formatiert für die UI — inkl. Blutdruck als Zahlenpaar. */
    fun wert(wert: BigDecimal?, wert2: BigDecimal? = null): String = when {
        // Blood pressure 120 and 80 shows as "120/80"; a null first value falls through to
        // single-value formatting.
        this == BLUTDRUCK && wert != null -> "${Format.zahl(wert, 0)}/${Format.zahl(wert2, 0)}"
        else -> Format.zahl(wert, stellen)
    }

    companion object {
        /**
         * Gives null for a null or unknown type string.
         */
        fun von(typ: String?): Messart? = entries.find { it.typ == typ }
    }
}
