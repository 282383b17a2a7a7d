/*
 * Builds the German display strings for the drinking screens: dates, clock times, millilitre
 * amounts, time elapsed, estimates in glasses, and a help line per drink. It also turns a typed
 * "H:mm" time into the most recent past instant with that clock time. Every function is stateless
 * and uses one shared German locale and a shared clock formatter.
 */
package de.valvolia.vitacare.trink

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/** Deutsche Anzeigetexte rund um die Trinkmenge. */
object TrinkTexte {
    private val DEUTSCH = Locale.GERMANY
    /**
     * `DateTimeFormatter` is immutable and thread-safe, so a single instance is shared by all
     * calls.
     */
    private val UHR = DateTimeFormatter.ofPattern("HH:mm", DEUTSCH)

    fun datum(tag: LocalDate): String =
        "${tag.dayOfWeek.getDisplayName(TextStyle.FULL, DEUTSCH)}, " +
            "${tag.dayOfMonth}. ${tag.month.getDisplayName(TextStyle.FULL, DEUTSCH)}"

    fun uhr(zeit: Instant, zone: ZoneId): String = UHR.format(zeit.atZone(zone))

    /**
     * The German locale groups thousands with a dot, so 1500 gives "1.500 ml".
     */
    fun ml(n: Int): String = String.format(DEUTSCH, "%,d ml", n)

    /** „vor 35 Minuten" / „vor 1 Stunde 20 Minuten". */
    fun seit(jetzt: Instant, zeit: Instant): String {
        // `toMinutes` truncates, so a gap of 59 s, or a time in the future, gives "gerade eben".
        val minuten = Duration.between(zeit, jetzt).toMinutes()
        if (minuten <= 0) return "gerade eben"
        val stunden = minuten / 60
        val rest = minuten % 60
        fun m(x: Long) = if (x == 1L) "1 Minute" else "$x Minuten"
        // For example, 80 minutes gives 1 hour and 20 minutes left over, "vor 1 Stunde 20
        // Minuten"; 120 minutes gives "vor 2 Stunden".
        return when {
            stunden == 0L -> "vor ${m(rest)}"
            stunden == 1L && rest == 0L -> "vor 1 Stunde"
            stunden == 1L -> "vor 1 Stunde ${m(rest)}"
            rest == 0L -> "vor $stunden Stunden"
            else -> "vor $stunden Stunden ${m(rest)}"
        }
    }

    /** Verständliche Größe statt nackter Milliliter ("ungefähr"). */
    fun ungefaehr(restMl: Int, glasMl: Int?): String {
        // An empty string means there is nothing to estimate: no glass size, or nothing left to
        // drink.
        if (glasMl == null || glasMl <= 0 || restMl <= 0) return ""
        // Integer division rounds down: 450 ml left with a 200 ml glass gives "etwa 2 Gläser",
        // while 150 ml gives "weniger als ein Glas".
        val glaeser = restMl / glasMl
        return when (glaeser) {
            0 -> "weniger als ein Glas"
            1 -> "etwa 1 Glas"
            else -> "etwa $glaeser Gläser"
        }
    }

    /** Hilfezeile, z. B. "1 Tasse = 150 ml". */
    fun hilfe(g: TrinkStand.Getraenk): String {
        // The symbol check ignores case, and any symbol other than "CUP" is shown as a glass.
        val einheit = if (g.symbol.equals("CUP", true)) "1 Tasse" else "1 Glas"
        return "$einheit = ${ml(g.ml)}"
    }

    /** Wandelt eine Uhrzeit "H:mm" auf den letzten passenden lokalen Zeitpunkt um. */
    fun zeitpunkt(hhmm: String, jetzt: Instant, zone: ZoneId): Instant? {
        // Input that does not parse gives null. The pattern accepts both "7:05" and "07:05".
        val zeit = runCatching {
            LocalTime.parse(hhmm.trim(), DateTimeFormatter.ofPattern("H:mm"))
        }.getOrNull() ?: return null
        val tag = jetzt.atZone(zone).toLocalDate()
        // For example, at 08:00 the input "22:30" falls later today, so the day before at 22:30 is
        // returned. A time exactly equal to now stays on today.
        val vorschlag = tag.atTime(zeit).atZone(zone).toInstant()
        // Liegt die Uhrzeit nach "jetzt", war sie gestern.
        return if (vorschlag.isAfter(jetzt)) tag.minusDays(1).atTime(zeit).atZone(zone).toInstant() else vorschlag
    }

    /** Technische Quellen in Landessprache. */
    fun quelle(q: String): String = when (q) {
        "BUTTON_RESIDENT" -> "Taster Bewohner"
        "BUTTON_CARE" -> "Taster Pflege"
        "LOCAL_PAGE" -> "Seite im Zimmer"
        "PORTAL" -> "Vitacare"
        "APP" -> "App"
        else -> q
    }
}
