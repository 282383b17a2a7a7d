/*
 * Converts between the server's JSON and what the app shows: code-to-label tables, a visit request
 * body, a calendar entry for a visit, relative day text, and parsing, grouping and formatting of
 * lab results. The functions hold no state beyond the constant tables, and the category order also
 * decides how parameter sorts its groups.
 */
package de.valvolia.vitacare.daten

import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/** Reine Abbildung der Termine und Laborwerte auf Anzeigbares. */
object TerminJson {

    val ARTEN = listOf(
        "GP" to "Hausarzt",
        "SPECIALIST" to "Facharzt",
        "HOSPITAL" to "Krankenhaus",
        "OTHER" to "Sonstiges",
    )

    /**
     * The position in this list is the sort order used by parameter, so reordering entries
     * reorders the grouped parameters.
     */
    val KATEGORIEN = listOf(
        "BLOOD_COUNT" to "Blutbild",
        "ELECTROLYTES" to "Elektrolyte",
        "KIDNEY" to "Niere",
        "LIVER" to "Leber und Eiweiß",
        "HEART_MUSCLE" to "Herz und Muskel",
        "INFLAMMATION" to "Entzündung",
        "COAGULATION" to "Gerinnung",
        "GLUCOSE" to "Zucker",
        "LIPIDS" to "Blutfette",
        "THYROID" to "Schilddrüse",
        "IRON_VITAMINS" to "Eisen und Vitamine",
        "OTHER" to "Eigene Parameter",
    )

    /**
     * Unknown codes fall back to themselves, so an unlisted code is shown raw instead of failing.
     */
    fun art(code: String): String = ARTEN.firstOrNull { it.first == code }?.second ?: code

    fun kategorie(code: String): String = KATEGORIEN.firstOrNull { it.first == code }?.second ?: code

    /**
     * Null or blank texts become explicit JSON null rather than being left out; the time is sent
     * zero-padded without seconds, so 9:05 becomes "09:05".
     */
    fun besuchBody(
        art: String,
        datum: LocalDate,
        uhrzeit: LocalTime?,
        bis: LocalDate?,
        praxis: String?,
        fach: String?,
        anlass: String?,
        notizen: String?,
    ) = JSONObject()
        .put("kind", art)
        .put("visitDate", datum.toString())
        .put("visitTime", uhrzeit?.let { String.format("%02d:%02d", it.hour, it.minute) } ?: JSONObject.NULL)
        .put("endDate", bis?.toString() ?: JSONObject.NULL)
        .put("practitioner", praxis?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        .put("specialty", fach?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        .put("reason", anlass?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        .put("notes", notizen?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)

    /**
     * Abbildung auf einen Kalendereintrag: mit Uhrzeit und ohne Enddatum eine Stunde lang,
     * sonst ganztägig (Tagesbeginn in UTC; das Ende ist wie im Kalender exklusiv, also der Folgetag).
     */
    fun kalender(b: Arztbesuch, zone: ZoneId): Kalendereintrag {
        // The practitioner wins over the kind label, and the specialty is added only when it
        // differs from it; with no practitioner, kind GP and specialty "Kardiologie" the title is
        // "Hausarzt · Kardiologie".
        val titel = listOf(b.praxis ?: art(b.art), b.fach?.takeIf { it != b.praxis })
            .filterNotNull().joinToString(" · ")
        val beschreibung = listOfNotNull(b.anlass, b.notizen).joinToString("\n\n")
        return if (b.uhrzeit != null && b.bis == null) {
            val start = b.datum.atTime(b.uhrzeit).atZone(zone).toInstant()
            Kalendereintrag(start.toEpochMilli(), start.plus(Duration.ofHours(1)).toEpochMilli(),
                ganztaegig = false, titel, beschreibung)
        } else {
            // Any visit with an end date lands here even if it has a time. All-day bounds are UTC
            // midnights, so a single-day visit runs from its date's midnight to the next one, and
            // a range ends at the midnight after bis.
            val von = b.datum.atStartOfDay(ZoneOffset.UTC).toInstant()
            val bis = (b.bis ?: b.datum).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant()
            Kalendereintrag(von.toEpochMilli(), bis.toEpochMilli(), ganztaegig = true, titel, beschreibung)
        }
    }

    /** "Heute", "Morgen", "Gestern", "In 12 Tagen" oder "Vor 3 Tagen". */
    fun abstand(datum: LocalDate, heute: LocalDate): String {
        // Positive when datum lies after heute, so 12 days ahead gives "In 12 Tagen" and 3 days
        // back yields -3, shown as "Vor 3 Tagen".
        val tage = ChronoUnit.DAYS.between(heute, datum)
        return when {
            tage == 0L -> "Heute"
            tage == 1L -> "Morgen"
            tage == -1L -> "Gestern"
            tage > 1L -> "In $tage Tagen"
            else -> "Vor ${-tage} Tagen"
        }
    }

    /**
     * Uses the visit's last day, so a multi-day visit stays upcoming until its end date has
     * passed, and today still counts.
     */
    fun anstehend(b: Arztbesuch, heute: LocalDate) = !(b.bis ?: b.datum).isBefore(heute)

    /**
     * id and sampledAt are required and throw when missing; category defaults to OTHER and
     * decimals to 1, and the value is parsed into BigDecimal from its string form.
     */
    fun laborwert(o: JSONObject) = Laborwert(
        id = o.getString("id"),
        code = o.optString("analyteCode"),
        name = o.optString("analyteName"),
        kategorie = o.optString("category", "OTHER"),
        stellen = o.optInt("decimals", 1),
        wert = BigDecimal(o.get("value").toString()),
        vergleich = KontoJson.text(o, "comparator"),
        einheit = KontoJson.text(o, "unit"),
        refUnten = KontoJson.text(o, "refLow")?.let { BigDecimal(it) },
        refOben = KontoJson.text(o, "refHigh")?.let { BigDecimal(it) },
        kennzeichen = KontoJson.text(o, "flag"),
        zeit = Instant.parse(o.getString("sampledAt")),
        labor = KontoJson.text(o, "lab"),
        notiz = KontoJson.text(o, "note"),
    )

    fun laborwerte(a: JSONArray): List<Laborwert> = (0 until a.length()).map { laborwert(a.getJSONObject(it)) }

    /**
     * Gruppiert nach Code; sortiert nach der Reihenfolge der Kategorien (unbekannte zuletzt),
     * dann alphabetisch nach Namen.
     */
    fun parameter(werte: List<Laborwert>): List<Parameter> {
        val reihenfolge = KATEGORIEN.map { it.first }
        return werte.groupBy { it.code }.map { (code, liste) ->
            val nachZeit = liste.sortedBy { it.zeit }
            // Name and category come from the latest sample, so the newest name of a code is the
            // one shown.
            Parameter(code, nachZeit.last().name, nachZeit.last().kategorie, nachZeit)
        }.sortedWith(
            compareBy(
                { reihenfolge.indexOf(it.kategorie).let { i -> if (i < 0) 99 else i } },
                { it.name.lowercase() },
            ),
        )
    }

    /** Vergleicher und Zahl, durch ein Leerzeichen getrennt. */
    fun wert(w: Laborwert): String = listOfNotNull(w.vergleich, Format.zahl(w.wert, w.stellen)).joinToString(" ")

    /** null, wenn weder Ober- noch Untergrenze bekannt ist. */
    fun referenz(w: Laborwert): String? {
        val einheit = w.einheit?.let { " $it" } ?: ""
        // A one-sided range reads as a limit: only refOben 5 with unit mmol/l gives "< " plus the
        // formatted 5 and " mmol/l".
        return when {
            w.refUnten != null && w.refOben != null ->
                "${Format.zahl(w.refUnten, w.stellen)}–${Format.zahl(w.refOben, w.stellen)}$einheit"
            w.refOben != null -> "< ${Format.zahl(w.refOben, w.stellen)}$einheit"
            w.refUnten != null -> "> ${Format.zahl(w.refUnten, w.stellen)}$einheit"
            else -> null
        }
    }

    fun kennzeichen(flag: String?): String? = when (flag) {
        "H" -> "oberhalb des Referenzbereichs"
        "L" -> "unterhalb des Referenzbereichs"
        "HH" -> "deutlich oberhalb des Referenzbereichs"
        "LL" -> "deutlich unterhalb des Referenzbereichs"
        else -> null
    }
}
