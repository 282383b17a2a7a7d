/*
 * Models one day's drinking tally and builds it from JSON in one of two shapes. vonZentrale copies
 * readiness, remaining amount, the limit-reached flag and a notice straight from the payload.
 * vonVitacare works out readiness, the limit-reached flag and the notice itself. It keeps only
 * drink entries that are not voided, sorts them by time, and takes beverages from an optional
 * settings object. In both factories, missing optional fields fall back to defaults, while a
 * missing id or timestamp on a required field throws.
 */
package de.valvolia.vitacare.trink

import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

data class TrinkStand(
    val bereit: Boolean,
    val jetzt: Instant,
    val zeitzone: ZoneId,
    val gesamtMl: Int,
    val limitMl: Int,
    val restMl: Int,
    val erreicht: Boolean,
    val zuletzt: Instant?,
    val eintraege: List<Eintrag>,
    val getraenke: List<Getraenk>,
    val hinweis: String?,
) {
    /**
     * One counted drink; geaendert mirrors the payload's "adjusted" flag, and quelle is kept as
     * the raw "source" string.
     */
    data class Eintrag(
        val id: String,
        val name: String,
        val symbol: String,
        val ml: Int,
        val zeit: Instant,
        val quelle: String,
        val geaendert: Boolean,
    )

    /**
     * A selectable beverage whose ml is its serving size, which knapp compares against restMl.
     */
    data class Getraenk(val id: String, val name: String, val ml: Int, val symbol: String)

    // Der Rest liegt unter dem kleinsten bekannten Getraenk: keines passt mehr ganz ins Limit.
    val knapp: Boolean get() = !erreicht && getraenke.isNotEmpty() && restMl < getraenke.minOf { it.ml }

    companion object {
        /**
         * Throws if "now" is missing or malformed, or if any entry lacks "id" or a parsable
         * "occurredAt". A malformed "lastCountedAt" only yields a null zuletzt.
         */
        fun vonZentrale(j: JSONObject): TrinkStand {
            // A null array gives an empty list; an element that is not an object makes
            // getJSONObject throw.
            fun liste(a: JSONArray?): List<JSONObject> =
                if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }

            // A null or blank id, or one ZoneId rejects (for example "Mars/Base"), falls back to
            // Europe/Berlin instead of failing the whole parse.
            fun zone(id: String?): ZoneId =
                runCatching { ZoneId.of(id?.ifBlank { null } ?: "Europe/Berlin") }
                    .getOrDefault(ZoneId.of("Europe/Berlin"))

            return TrinkStand(
                bereit = j.optBoolean("ready"),
                jetzt = Instant.parse(j.getString("now")),
                zeitzone = zone(j.optString("timeZone")),
                gesamtMl = j.optInt("totalMl"),
                limitMl = j.optInt("limitMl"),
                restMl = j.optInt("remainingMl"),
                erreicht = j.optBoolean("limitReached"),
                zuletzt = j.optString("lastCountedAt").takeUnless { it.isNullOrBlank() }
                    ?.let { runCatching { Instant.parse(it) }.getOrNull() },
                eintraege = liste(j.optJSONArray("entries")).map {
                    // The icon defaults to GLASS only when the key is absent; an empty string is
                    // kept.
                    Eintrag(
                        id = it.getString("id"),
                        name = it.optString("name"),
                        symbol = it.optString("icon", "GLASS"),
                        ml = it.optInt("ml"),
                        zeit = Instant.parse(it.getString("occurredAt")),
                        quelle = it.optString("source"),
                        geaendert = it.optBoolean("adjusted"),
                    )
                },
                getraenke = liste(j.optJSONArray("beverages")).map {
                    Getraenk(
                        id = it.getString("id"),
                        name = it.optString("name"),
                        ml = it.optInt("ml"),
                        symbol = it.optString("icon", "GLASS"),
                    )
                },
                hinweis = j.optString("notice").ifBlank { null }
                    .takeUnless { j.isNull("notice") },
            )
        }

        /**
         * Bildet den Stand aus dem Tagesstand des VitaCare-Dienstes, optional dazu die in den
         * Einstellungen angelegten Getraenke.
         */
        fun vonVitacare(
            tag: JSONObject,
            einstellungen: JSONObject?,
            jetzt: Instant,
        ): TrinkStand {
            // These helpers behave exactly like the ones in vonZentrale.
            fun liste(a: JSONArray?): List<JSONObject> =
                if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }
            fun zone(id: String?): ZoneId =
                runCatching { ZoneId.of(id?.ifBlank { null } ?: "Europe/Berlin") }
                    .getOrDefault(ZoneId.of("Europe/Berlin"))

            // A missing limit reads as 0, and 0 never counts as reached because the range
            // 1..gesamt excludes it. With limit 2000, a total of 2000 counts as reached, while
            // 1999 does not.
            val limit = tag.optInt("dailyLimitMl")
            val gesamt = tag.optInt("totalMl")
            // bereit is always true and hinweis always null here; jetzt comes from the caller, and
            // restMl is taken from the payload rather than computed from limit minus total.
            return TrinkStand(
                bereit = true, jetzt = jetzt, zeitzone = zone(tag.optString("timeZone")),
                gesamtMl = gesamt, limitMl = limit,
                restMl = tag.optInt("remainingMl"), erreicht = limit in 1..gesamt,
                zuletzt = tag.optString("lastDrinkAt").takeUnless { it.isNullOrBlank() || tag.isNull("lastDrinkAt") }
                    ?.let { runCatching { Instant.parse(it) }.getOrNull() },
                eintraege = liste(tag.optJSONArray("entries"))
                    .filter { it.optString("kind") == "DRINK" && !it.optBoolean("voided") }
                    .map {
                        // The isNull checks make an explicit JSON null behave like a blank value,
                        // so the name falls back to "Getränk" and the icon to GLASS.
                        Eintrag(
                            id = it.getString("id"),
                            name = it.optString("beverageName").takeUnless { n -> n.isBlank() || it.isNull("beverageName") } ?: "Getränk",
                            symbol = it.optString("icon").takeUnless { s -> s.isBlank() || it.isNull("icon") } ?: "GLASS",
                            ml = it.optInt("ml"), zeit = Instant.parse(it.getString("occurredAt")),
                            quelle = it.optString("source"), geaendert = it.optBoolean("adjusted"),
                        )
                    }
                    .sortedBy { it.zeit },
                getraenke = liste(einstellungen?.optJSONArray("beverages"))
                    .filter { it.optBoolean("active", true) && !it.isNull("id") }
                    .map { Getraenk(id = it.getString("id"), name = it.optString("name"), ml = it.optInt("ml"), symbol = it.optString("icon", "GLASS")) },
                hinweis = null,
            )
        }
    }
}
