/*
 * Turns the JSON of an account into Kotlin records (intakes, medications with their schedules,
 * dated plan versions, doctor visits and the overview) and builds German display texts for them.
 * Each list function walks its array by index and hands every element to the matching
 * single-object parser. A malformed required field therefore throws out of the whole list. Only
 * the vitals in the overview drop bad entries and keep going. stand combines an intake's recorded
 * state with the current time to give its effective status.
 */
package de.valvolia.vitacare.daten

import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Abbildung der JSON-Daten eines Kontos: Uebersicht,
 * Plaene, Besuche und Einnahmen.
 */
object MedJson {

    /** Einnahmen gelten nach dieser Spanne ohne Vermerk als ueberfaellig. */
    const val UEBERFAELLIG_NACH_MINUTEN = 60L

    /** Der tatsaechliche Stand einer Einnahme — aus Vermerk und Kalender. */
    fun stand(e: Einnahme, jetzt: Instant = Instant.now()): EinnahmeStand = when (e.zustand) {
        "TAKEN" -> EinnahmeStand.GENOMMEN
        "SKIPPED" -> EinnahmeStand.AUSGELASSEN
        "MISSED" -> EinnahmeStand.VERSAEUMT
        // Einnahmen nach Bedarf haben keine feste Frist und werden nie
        // als ueberfaellig gewertet.
        else -> {
            // A timed intake due at 08:00 becomes overdue from 09:00 plus any instant, because
            // isAfter is strict; at exactly 09:00 it is still open. An all-day intake due at 00:00
            // becomes overdue only after the following midnight.
            val frist = Duration.ofMinutes(UEBERFAELLIG_NACH_MINUTEN)
            if (!e.bedarf && jetzt.isAfter(e.faellig.plus(if (e.ganztaegig) Duration.ofDays(1) else frist))) {
                EinnahmeStand.UEBERFAELLIG
            } else {
                EinnahmeStand.OFFEN
            }
        }
    }

    /** Der Tagesabschnitt, dem eine Uhrzeit zugehoert. */
    fun tageszeit(uhrzeit: LocalTime?): String = when {
        uhrzeit == null -> "Ganztägig"
        // Hours 4–9 are morning, so 09:59 is Morgens and 10:00 is Mittags. Hours 20–23 and 0–3
        // fall through to Zur Nacht, and a null time means all day.
        uhrzeit.hour in 4..9 -> "Morgens"
        uhrzeit.hour in 10..13 -> "Mittags"
        uhrzeit.hour in 14..19 -> "Abends"
        else -> "Zur Nacht"
    }

    /**
     * A null amount gives an empty string. 1.50 with "mg" becomes "1,5 mg". A null unit leaves a
     * trailing space that trim removes, giving "1,5".
     */
    fun dosis(menge: BigDecimal?, einheit: String?): String {
        if (menge == null) return ""
        return "${menge.stripTrailingZeros().toPlainString().replace('.', ',')} ${einheit.orEmpty()}".trim()
    }

    /**
     * Hour and minute are zero-padded and seconds are dropped, so 7:05:30 becomes "07:05".
     */
    fun uhr(zeit: LocalTime?): String =
        zeit?.let { "%02d:%02d".format(it.hour, it.minute) } ?: "ganztägig"

    /**
     * A week interval takes precedence over the weekday list. Otherwise days are listed in the
     * fixed Monday-first order of TAGE, whatever order the input has. Unknown codes are dropped,
     * and an empty list yields an empty string.
     */
    fun rhythmus(z: Einnahmezeit): String {
        z.alleWochen?.let { return if (it == 1) "jede Woche" else "alle $it Wochen" }
        if (z.wochentage.size == 7) return "täglich"
        return TAGE.filter { it.first in z.wochentage }.joinToString(", ") { it.second }
    }

    /**
     * Any code not listed, including "REGULAR", maps to Dauermedikation.
     */
    fun gruppe(code: String): String = when (code) {
        "EXTERNAL" -> "Fremdmedikation"
        "AS_NEEDED" -> "Bedarfsmedikation"
        "SELF" -> "Selbstmedikation"
        else -> "Dauermedikation"
    }

    /**
     * dueAt is required: getString throws if it is absent, and Instant.parse throws on a bad
     * format. The state defaults to "OPEN", which stand treats as not yet recorded.
     */
    fun einnahme(o: JSONObject) = Einnahme(
        id = KontoJson.text(o, "id"),
        medikament = KontoJson.text(o, "medicationId"),
        name = o.optString("medicationName"),
        staerke = KontoJson.text(o, "strength"),
        dosis = KontoJson.text(o, "dose")?.let(::BigDecimal),
        einheit = KontoJson.text(o, "doseUnit"),
        faellig = Instant.parse(o.getString("dueAt")),
        uhrzeit = KontoJson.text(o, "timeOfDay")?.let(LocalTime::parse),
        ganztaegig = o.optBoolean("allDay"),
        geplant = o.optBoolean("scheduled", true),
        bedarf = o.optBoolean("asNeeded"),
        zustand = o.optString("state", "OPEN"),
        genommen = KontoJson.text(o, "takenAt")?.let(Instant::parse),
        notiz = KontoJson.text(o, "note"),
    )

    /**
     * A null array yields an empty list instead of failing.
     */
    fun einnahmen(a: JSONArray?): List<Einnahme> =
        a?.let { (0 until it.length()).map { i -> einnahme(it.getJSONObject(i)) } } ?: emptyList()

    fun medikament(o: JSONObject): Medikament {
        val einnahmezeiten = o.optJSONArray("schedules") ?: JSONArray()
        // Times are sorted ascending, and schedules without a time sort first through
        // LocalTime.MIN.
        val zeiten = (0 until einnahmezeiten.length()).map { i ->
            val s = einnahmezeiten.getJSONObject(i)
            val tage = s.optJSONArray("weekdays") ?: JSONArray()
            Einnahmezeit(
                uhrzeit = KontoJson.text(s, "timeOfDay")?.let(LocalTime::parse),
                dosis = BigDecimal(s.get("dose").toString()),
                einheit = s.optString("doseUnit"),
                wochentage = (0 until tage.length()).map { tage.getString(it) },
                alleWochen = if (s.isNull("intervalWeeks") || !s.has("intervalWeeks")) null else s.getInt("intervalWeeks"),
            )
        }.sortedBy { it.uhrzeit ?: LocalTime.MIN }
        // The section defaults to "REGULAR" and active defaults to true when the keys are absent.
        return Medikament(
            id = o.getString("id"),
            name = o.optString("name"),
            wirkstoff = KontoJson.text(o, "activeIngredient"),
            staerke = KontoJson.text(o, "strength"),
            form = KontoJson.text(o, "form"),
            grund = KontoJson.text(o, "reason"),
            notiz = KontoJson.text(o, "notes"),
            gruppe = o.optString("section", "REGULAR"),
            aktiv = o.optBoolean("active", true),
            zeiten = zeiten,
        )
    }

    fun medikamente(a: JSONArray): List<Medikament> =
        (0 until a.length()).map { medikament(a.getJSONObject(it)) }

    fun planstaende(a: JSONArray): List<Planstand> =
        (0 until a.length()).map { i ->
            val s = a.getJSONObject(i)
            // Each plan version needs an id and a validFrom date. The list is returned newest
            // first by that date.
            Planstand(s.getString("id"), LocalDate.parse(s.getString("validFrom")),
                medikamente(s.optJSONArray("medications") ?: JSONArray()))
        }.sortedByDescending { it.gueltigAb }

    /**
     * visitDate is required; end date and time stay null when absent.
     */
    fun arztbesuch(o: JSONObject) = Arztbesuch(
        id = o.getString("id"),
        art = o.optString("kind"),
        datum = LocalDate.parse(o.getString("visitDate")),
        uhrzeit = KontoJson.text(o, "visitTime")?.let(LocalTime::parse),
        bis = KontoJson.text(o, "endDate")?.let(LocalDate::parse),
        praxis = KontoJson.text(o, "practitioner"),
        fach = KontoJson.text(o, "specialty"),
        anlass = KontoJson.text(o, "reason"),
        notizen = KontoJson.text(o, "notes"),
    )

    fun arztbesuche(a: JSONArray): List<Arztbesuch> =
        (0 until a.length()).map { arztbesuch(a.getJSONObject(it)) }

    /** Der naechste Besuch an oder nach dem Stichtag. */
    fun naechsterBesuch(besuche: List<Arztbesuch>, heute: LocalDate): Arztbesuch? =
        besuche.filter { !(it.bis ?: it.datum).isBefore(heute) }
            .minWithOrNull(compareBy({ it.datum }, { it.uhrzeit ?: LocalTime.MIN }))

    /** Die Vitalwerte und das, was heute zu tun ist — fuer die Uebersicht. */
    fun uebersicht(o: JSONObject): Uebersicht {
        val vitalwerte = o.optJSONArray("vitals") ?: JSONArray()
        val vitals = (0 until vitalwerte.length()).mapNotNull { i ->
            val v = vitalwerte.getJSONObject(i)
            // Vital entries whose type Messart.von does not recognise are left out of the
            // overview.
            val art = Messart.von(v.optString("type")) ?: return@mapNotNull null
            val verlauf = v.optJSONArray("sparkline") ?: JSONArray()
            Vitalkarte(
                messart = art,
                letzter = v.optJSONObject("latest")?.let { runCatching { KontoJson.messwert(it) }.getOrNull() },
                verlauf = (0 until verlauf.length()).mapNotNull { j ->
                    val p = verlauf.getJSONObject(j)
                    // Points with a null value are skipped, but a point that has a value must also
                    // carry a parsable timestamp "t".
                    if (p.isNull("v")) null else Instant.parse(p.getString("t")) to BigDecimal(p.get("v").toString())
                },
            )
        }
        // Absent dueIntakes or sync arrays become an empty intake list and an empty array
        // respectively.
        return Uebersicht(
            vitalwerte = vitals,
            faellig = einnahmen(o.optJSONArray("dueIntakes")),
            quellen = KontoJson.datenquellen(o.optJSONArray("sync") ?: JSONArray()),
        )
    }

    /**
     * The first element is the weekday code matched against schedule entries, and the second is
     * the short label rhythmus prints.
     */
    private val TAGE = listOf(
        "MONDAY" to "Mo", "TUESDAY" to "Di", "WEDNESDAY" to "Mi",
        "THURSDAY" to "Do", "FRIDAY" to "Fr", "SATURDAY" to "Sa", "SUNDAY" to "So",
    )
}
