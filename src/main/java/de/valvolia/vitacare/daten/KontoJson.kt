/*
 * Converts between the backend's JSON and the app's model classes. Optional fields go through
 * text, so JSON null, missing keys and blank strings all become Kotlin null. Required fields such
 * as value and measuredAt use get or getString, which throw if the key is missing. Plain optString
 * and optBoolean fall back to "" and false.
 */
package de.valvolia.vitacare.daten

import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate

/** Das JSON-Format der Konto-Endpunkte. */
object KontoJson {

    fun ich(o: JSONObject) = Ich(
        email = o.optString("email"),
        name = o.optString("displayName")
    )

    fun profil(o: JSONObject) = Profil(
        geburtsdatum = text(o, "birthDate")?.let(LocalDate::parse),
        geschlecht = text(o, "sex")
    )

    /**
     * The nulls are explicit so that the PUT can clear the birth date or the sex.
     */
    fun profilBody(p: Profil): JSONObject = JSONObject()
        .put("birthDate", p.geburtsdatum?.toString() ?: JSONObject.NULL)
        .put("sex", p.geschlecht ?: JSONObject.NULL)

    /**
     * The value is read through toString into BigDecimal, so it parses whether org.json produced a
     * number or a string. value2 is read as text first, so {"value2": null} stays null instead of
     * failing.
     */
    fun messwert(o: JSONObject) = Messwert(
        id = text(o, "id"),
        typ = o.optString("type"),
        wert = BigDecimal(o.get("value").toString()),
        wert2 = text(o, "value2")?.let(::BigDecimal),
        einheit = o.optString("unit"),
        zeit = Instant.parse(o.getString("measuredAt")),
        quelle = o.optString("source"),
        kanal = text(o, "channel"),
        geraet = text(o, "device"),
        notiz = text(o, "note"),
        aenderbar = o.optBoolean("editable")
    )

    /**
     * Any element that is not an object makes getJSONObject throw, so the whole list fails.
     */
    fun messwerte(a: JSONArray): List<Messwert> = (0 until a.length()).map { messwert(a.getJSONObject(it)) }

    /**
     * Timestamps must be ISO-8601 instants. Otherwise Instant.parse throws and the whole list is
     * lost.
     */
    fun datenquellen(a: JSONArray): List<Datenquelle> = (0 until a.length()).map { i ->
        val o = a.getJSONObject(i)
        Datenquelle(
            anbieter = o.optString("provider"),
            verfuegbar = o.optBoolean("available"),
            geplant = o.optBoolean("planned"),
            verbunden = o.optBoolean("connected"),
            status = text(o, "status"),
            zuletztErfolg = text(o, "lastSuccessAt")?.let(Instant::parse),
            zuletzt = text(o, "lastSyncAt")?.let(Instant::parse),
            fehler = text(o, "lastError")
        )
    }

    /** org.json liefert fuer JSON-"null" den String "null" statt null; leere Texte werden ebenfalls null. */
    fun text(o: JSONObject, feld: String): String? =
        if (o.isNull(feld)) null else o.optString(feld).takeIf { it.isNotBlank() }
}
