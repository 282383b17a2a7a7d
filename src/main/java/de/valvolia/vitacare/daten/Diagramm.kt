/*
 * Filters and orders measurements for a chart and derives axis ticks. Both channel functions
 * classify values through Kanal.von, so they agree.
 */
package de.valvolia.vitacare.daten

import java.time.Duration
import java.time.Instant
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Reine Diagramm-Logik: Zeitraum-Auswahl, Kanal-Auswahl und eine "schöne" Achsenskalierung.
 */
object Diagramm {
    /**
     * Gewählter Zeitraum: ab [jetzt] minus [tage], aufsteigend nach Zeit, optional nur ein
     * [kanal] (`null` = alles).
     */
    fun auswahl(
        werte: List<Messwert>,
        tage: Long,
        kanal: Kanal?,
        jetzt: Instant = Instant.now(),
    ): List<Messwert> {
        // The cutoff is inclusive: a value exactly tage days old is kept.
        val ab = jetzt.minus(Duration.ofDays(tage))
        return werte
            .filter { it.zeit >= ab && (kanal == null || Kanal.von(it.kanal, it.quelle) == kanal) }
            .sortedBy { it.zeit }
    }

    /** Die in [werte] vorhandenen Kanäle, in der Reihenfolge der Aufzählung [Kanal]. */
    fun kanaele(werte: List<Messwert>): List<Kanal> {
        val vorhanden = werte.map { Kanal.von(it.kanal, it.quelle) }.toSet()
        // Iterating Kanal.entries rather than the set gives a fixed enum order without duplicates.
        return Kanal.entries.filter { it in vorhanden }
    }

    /**
     * Ruhige Achsen-Ticks: der Wertebereich wird auf Schritte von 1, 2, 2,5, 5 oder 10 (× eine
     * Zehnerpotenz) gerundet und in etwa [anzahl] Stufen eingeteilt.
     */
    fun achse(min: Double, max: Double, anzahl: Int = 4): List<Double> {
        var lo = min
        var hi = max
        // Widens a near-zero range by one each way, since log10 of zero has no usable step.
        if (hi - lo < 1e-9) {
            lo -= 1.0
            hi += 1.0
        }
        val grob = (hi - lo) / anzahl
        val zehner = 10.0.pow(floor(log10(grob)))
        // Example: 0 to 7 with four steps gives grob 1.75, zehner 1, schritt 2, ticks 0, 2, 4, 6,
        // 8.
        val schritt = listOf(1.0, 2.0, 2.5, 5.0, 10.0).map { it * zehner }.first { it >= grob }
        val start = floor(lo / schritt) * schritt
        val ende = ceil(hi / schritt) * schritt
        val ticks = mutableListOf<Double>()
        var wert = start
        // The tolerance keeps the last tick despite drift from repeated addition, and the rounding
        // below snaps each tick onto an exact multiple.
        while (wert <= ende + schritt / 1000) {
            ticks.add((wert / schritt).roundToLong() * schritt)
            wert += schritt
        }
        return ticks
    }
}
