/*
 * Pure rules for phone location points. It builds a point object whose precision depends on the
 * accuracy mode, then mitPunkt adds it to a capped rolling list and pakete splits that list into
 * batches of 500. akkuSenden decides from the battery state whether a run sends.
 */
package de.valvolia.vitacare.daten

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/** Die reinen Regeln der Handypositionen. */
object HandyRegeln {

    /** Genaue Punkte behalten sechs Nachkommastellen, ungefähre zwei; bei ungefähren Punkten
     * wird die Genauigkeit auf mindestens [UNGEFAEHR_METER] geweitet. */
    fun punkt(breite: Double, laenge: Double, genauigkeit: Float?, zeit: Instant, genau: Boolean): JSONObject {
        val stellen = if (genau) 6 else 2
        // Precise points pass the accuracy through, which can be null. Approximate points report
        // at least 1000 m, so 35 m and null both become 1000.
        val angabe = if (genau) genauigkeit else maxOf(genauigkeit ?: 0f, UNGEFAEHR_METER)
        return JSONObject()
            .put("recordedAt", zeit.truncatedTo(ChronoUnit.SECONDS).toString())
            .put("latitude", runde(stellen, breite))
            .put("longitude", runde(stellen, laenge))
            .put("accuracyM", if (angabe != null) angabe.toDouble() else JSONObject.NULL)
            .put("precise", genau)
    }

    /** Mindestgenauigkeit in Metern für ungefähre Punkte. */
    const val UNGEFAEHR_METER = 1000f

    /**
     * BigDecimal(Double) keeps the exact binary value before rounding. For example, 52.123456789
     * at two places gives 52.12.
     */
    private fun runde(stellen: Int, wert: Double): Double =
        BigDecimal(wert).setScale(stellen, RoundingMode.HALF_UP).toDouble()

    /** Hängt den Punkt an und behält die jüngsten [HOECHSTENS]. */
    fun mitPunkt(liste: JSONArray, punkt: JSONObject): JSONArray {
        // Keeps oldest-first order. When the list already holds 2000 points, the new one pushes
        // out the oldest.
        val alle = (0 until liste.length()).map { liste.getJSONObject(it) } + punkt
        return JSONArray(alle.takeLast(HOECHSTENS))
    }

    const val HOECHSTENS = 2000

    /** Je Aufruf höchstens [JE_AUFRUF] Punkte. */
    fun pakete(liste: JSONArray): List<JSONArray> =
        (0 until liste.length()).map { liste.getJSONObject(it) }
            .chunked(JE_AUFRUF)
            .map { JSONArray(it) }

    const val JE_AUFRUF = 500

    /** Unter 20 % Akku und ohne Laden wird nur jeder zweite Lauf gesendet, bei "PAUSIEREN" keiner. */
    fun akkuSenden(prozent: Int, laedt: Boolean, beiNiedrig: String, lauf: Int): Boolean =
        if (laedt || prozent >= 20) {
            true
        } else if (beiNiedrig == "PAUSIEREN") {
            false
        } else {
            // On low battery, without charging and without PAUSIEREN, only even run counts send.
            // For example, lauf 4 sends and lauf 5 does not.
            lauf % 2 == 0
        }

}
