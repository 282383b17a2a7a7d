/*
 * Pure rules for the Health Connect import. It turns one measurement into a JSON record and splits
 * records and deleted IDs into upload payloads. Each payload repeats the full granted list and the
 * trigger, and typenSchluessel gives an order-independent key for a set of types.
 */
package de.valvolia.vitacare.daten

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/** Die reinen Regeln des Gesundheitsimports aus Health Connect. */
object HcRegeln {

    /** Eine Messung als Satz; Gewicht mit zwei Nachkommastellen, alles andere ganzzahlig gerundet. */
    fun satz(
        id: String, typ: String, wert: Double, wert2: Double?, zeit: Instant,
        herkunft: String?, geraet: String?,
    ): JSONObject {
        // Only WEIGHT keeps two decimals, so 72.456 becomes 72.46. Every other type is rounded to
        // a whole number, so a value of 8123.7 becomes 8124.
        val stellen = if (typ == "WEIGHT") 2 else 0
        return JSONObject()
            .put("id", id)
            .put("type", typ)
            .put("value", runde(stellen, wert))
            .put("value2", wert2?.let { runde(stellen, it) } ?: JSONObject.NULL)
            .put("measuredAt", zeit.truncatedTo(ChronoUnit.SECONDS).toString())
            .put("origin", herkunft ?: JSONObject.NULL)
            .put("device", geraet ?: JSONObject.NULL)
    }

    private fun runde(stellen: Int, wert: Double): BigDecimal =
        BigDecimal(wert).setScale(stellen, RoundingMode.HALF_UP)

    /** Teilt Sätze und Löschungen in Pakete zu höchstens [JE_AUFRUF]; es gibt immer mindestens ein Paket. */
    fun pakete(
        saetze: List<JSONObject>, geloescht: List<String>, freigegeben: List<String>, anlass: String,
    ): List<JSONObject> {
        val sm = saetze.chunked(JE_AUFRUF)
        val gl = geloescht.chunked(JE_AUFRUF)
        // The payload count is the longer chunk list, with a minimum of 1. For example, 1200
        // records and 300 deletions give 3 payloads with 500/300, 500/0 and 200/0 entries. Empty
        // input still yields one payload with empty arrays.
        val zahl = maxOf(1, sm.size, gl.size)
        return (0 until zahl).map { i ->
            JSONObject()
                .put("records", JSONArray(sm.getOrElse(i) { emptyList() }))
                .put("deleted", JSONArray(gl.getOrElse(i) { emptyList() }))
                .put("granted", JSONArray(freigegeben))
                .put("trigger", anlass)
        }
    }

    const val JE_AUFRUF = 500

    /** Tage für den Erstimport. */
    const val ERSTIMPORT_TAGE = 30L

    /** Sortierte, kommagetrennte Typenliste als Schlüssel. */
    fun typenSchluessel(typen: Collection<String>): String = typen.sorted().joinToString(",")
}
