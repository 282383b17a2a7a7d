/*
 * Fetches the account's measurements and oxygen settings from the central server through
 * VitacareApi, and deletes single measurements. Measurement queries are built from the type and an
 * optional start instant, and the returned JSON array goes to KontoJson for parsing. Oxygen
 * entries are parsed here and sorted by start time, newest first.
 */
package de.valvolia.vitacare.daten

import android.content.Context
import de.valvolia.vitacare.VitacareApi
import java.math.BigDecimal
import java.net.URLEncoder
import java.time.Instant
import org.json.JSONArray

/** Zugriff auf die Messdaten des Kontos, über die Zentrale. */
object VitalDaten {

    fun messwerte(context: Context, art: Messart, ab: Instant? = null): List<Messwert> {
        val typ = URLEncoder.encode(art.typ, "UTF-8")
        // The from parameter is added only when ab is given. The Instant's ISO text contains
        // colons, so it is URL-encoded too.
        val seit = ab?.let { "&from=${URLEncoder.encode(it.toString(), "UTF-8")}" } ?: ""
        // The response must be a JSON array. Any other body makes the JSONArray constructor throw.
        val antwort = JSONArray(VitacareApi.hole(context, "/api/measurements?type=$typ$seit"))
        return KontoJson.messwerte(antwort)
    }

    fun loesche(context: Context, id: String) {
        VitacareApi.sende(context, "DELETE", "/api/measurements/$id")
    }

    /** Die Sauerstoffvorgaben des Kontos, neueste zuerst. */
    fun sauerstoff(context: Context): List<Sauerstoff> {
        val antwort = JSONArray(VitacareApi.hole(context, "/api/oxygen"))
        return (0 until antwort.length()).map { i ->
            val eintrag = antwort.getJSONObject(i)
            Sauerstoff(
                Instant.parse(eintrag.getString("validFrom")),
                BigDecimal(eintrag.get("litersPerMinute").toString()),
                KontoJson.text(eintrag, "note"),
            )
        }.sortedByDescending { it.ab }
    }
}
