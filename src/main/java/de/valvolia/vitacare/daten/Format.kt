/*
 * Turns nullable dates, instants and numbers into short German display strings and returns the
 * dash placeholder for null. All formatters use the German locale, and the instant helpers read
 * the time in a given zone that defaults to the system zone.
 */
package de.valvolia.vitacare.daten

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Deutsche, kurze Darstellungen für Werte und Zeiten.
 */
object Format {

    /** Platzhalter für fehlende Werte. */
    const val FEHLT = "–"

    private val DATUM = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMAN)
    private val DATUM_KURZ = DateTimeFormatter.ofPattern("dd.MM.", Locale.GERMAN)
    private val UHRZEIT = DateTimeFormatter.ofPattern("HH:mm", Locale.GERMAN)
    private val WOCHENTAG = DateTimeFormatter.ofPattern("EE", Locale.GERMAN)

    fun datum(tag: LocalDate?): String = tag?.format(DATUM) ?: FEHLT

    fun datumZeit(zeit: Instant?, zone: ZoneId = ZoneId.systemDefault()): String =
        zeit?.atZone(zone)?.let { "${it.format(DATUM)}, ${it.format(UHRZEIT)}" } ?: FEHLT

    fun uhrzeit(zeit: Instant?, zone: ZoneId = ZoneId.systemDefault()): String =
        zeit?.atZone(zone)?.format(UHRZEIT) ?: FEHLT

    /** "Heute, 08:14 Uhr" / "Gestern, 21:05 Uhr" / "Do, 12.06., 07:30 Uhr". */
    fun relativ(zeit: Instant?, jetzt: ZonedDateTime = ZonedDateTime.now()): String {
        if (zeit == null) return FEHLT
        // Converts into the zone of jetzt, so the day comparison below uses the same calendar as
        // the reference time.
        val z = zeit.atZone(jetzt.zone)
        val tag = z.toLocalDate()
        // Other days use the German weekday abbreviation with any trailing period removed. For
        // example, jetzt on 12.06. and zeit on 10.06. give "Di, 10.06., 07:30 Uhr".
        val tagText = when {
            tag == jetzt.toLocalDate() -> "Heute"
            tag == jetzt.toLocalDate().minusDays(1) -> "Gestern"
            tag == jetzt.toLocalDate().plusDays(1) -> "Morgen"
            else -> "${z.format(WOCHENTAG).removeSuffix(".")}, ${z.format(DATUM_KURZ)}"
        }
        return "$tagText, ${z.format(UHRZEIT)} Uhr"
    }

    /** Zahl mit deutschem Komma und fester Stellenzahl; fehlende Werte als [FEHLT]. */
    fun zahl(wert: BigDecimal?, stellen: Int = 0): String {
        if (wert == null) return FEHLT
        // HALF_UP turns 2.345 at two places into 2,35. toPlainString avoids exponent form, so the
        // only dot replaced is the decimal point.
        return wert.setScale(stellen, RoundingMode.HALF_UP)
            .toPlainString()
            .replace('.', ',')
    }

    /**
     * BigDecimal.valueOf uses the Double's short string form, so 0.1 stays 0.1 rather than its
     * binary expansion.
     */
    fun zahl(wert: Double?, stellen: Int = 0): String =
        zahl(wert?.let { BigDecimal.valueOf(it) }, stellen)

    /** Initialen aus "Max Mustermann" → "MM"; ohne Namen "?". */
    fun initialen(name: String?): String {
        // Null or blank input gives no parts and therefore "?". For example, "anna maria schmidt"
        // gives "AM".
        val teile = (name ?: "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return teile.take(2).joinToString("") { it.first().uppercase() }.ifEmpty { "?" }
    }

    /** Wandelt "Name (Referenz)" in (Name, Referenz); ohne Klammer bleibt die Referenz leer. */
    fun kontoTeile(konto: String?): Pair<String, String> {
        val s = konto ?: ""
        // Searches for the last " (", so "Max (A) (B)" gives ("Max (A)", "B"). A string that
        // starts with " (" fails klammer > 0 and is kept whole.
        val klammer = s.lastIndexOf(" (")
        return if (klammer > 0 && s.endsWith(")")) {
            s.substring(0, klammer) to s.substring(klammer + 2, s.length - 1)
        } else {
            s to ""
        }
    }
}
