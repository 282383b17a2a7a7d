/*
 * Checks the lab-value helpers in TerminJson. parameter groups Laborwert entries by code into one
 * series per analyte, and wert, referenz and kennzeichen format single values as German text with
 * decimal commas. The helper w builds values with defaults, so each case sets only the fields it
 * needs.
 */
package de.valvolia.vitacare.daten

import java.math.BigDecimal
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

/** TerminJson für Laborwerte: parameter, wert, referenz, kennzeichen. */
class LaborTest {

    /**
     * The id is code plus tag, and tag also sets the sampling day, so a higher tag means a newer
     * value and an id such as HB12 names the entry.
     */
    private fun w(
        code: String = "HB", name: String = code, kategorie: String = "OTHER", tag: Int = 1, wert: String = "1", stellen: Int = 1,
        vergleich: String? = null, einheit: String? = null, unten: String? = null, oben: String? = null,
    ) = Laborwert("$code$tag", code, name, kategorie, stellen, BigDecimal(wert), vergleich, einheit,
        unten?.let(::BigDecimal), oben?.let(::BigDecimal), null, Instant.parse("2025-05-%02dT08:00:00Z".format(tag)), null, null)

    @Test
    fun parameterJeCodeInKategorienfolgeDannNachNamen() {
        val p = TerminJson.parameter(listOf(
            w("CRP", kategorie = "INFLAMMATION", tag = 3),
            w("HB", "Hb", "BLOOD_COUNT", 9),
            w("ZN", "Zink", "URINE", 1),
            w("HB", "Hämoglobin", "BLOOD_COUNT", 12),
            w("HB", "Hb alt", "OTHER", 2),
            w("ERY", "erythrozyten", "BLOOD_COUNT", 4),
        ))
        // Unbekannte Kategorien zuletzt; Namen ohne Rücksicht auf Groß- und Kleinschreibung.
        assertEquals(listOf("ERY", "HB", "CRP", "ZN"), p.map { it.code })
        // Die Werte älteste zuerst, Name und Kategorie vom jüngsten.
        assertEquals(listOf("HB2", "HB9", "HB12"), p[1].werte.map { it.id })
        // Of the three HB values the tag-12 one is newest, so its name and BLOOD_COUNT win over
        // the tag-2 entry's "Hb alt" and OTHER.
        assertEquals(listOf("Hämoglobin", "BLOOD_COUNT", "HB12"), listOf(p[1].name, p[1].kategorie, p[1].letzter.id))
    }

    @Test
    fun wertReferenzUndKennzeichen() {
        // stellen sets the decimals: 5 with "<" and one decimal gives "< 5,0", 13.5 at two gives
        // "13,50", and 7.2 at zero gives "7".
        assertEquals(listOf("< 5,0", "13,50", "7"),
            listOf(w(wert = "5", vergleich = "<"), w(wert = "13.5", stellen = 2), w(wert = "7.2", stellen = 0)).map(TerminJson::wert))
        // Only an upper bound renders as "< x" and only a lower bound as "> x". With neither bound
        // the result is null even when a unit is set.
        assertEquals(listOf("12,0–16,0 g/dl", "< 5,0 mg/l", "> 60", null),
            listOf(w(unten = "12", oben = "16", einheit = "g/dl"), w(oben = "5", einheit = "mg/l"), w(unten = "60", stellen = 0), w(einheit = "g/l"))
                .map(TerminJson::referenz))
        assertEquals(
            listOf("oberhalb des Referenzbereichs", "unterhalb des Referenzbereichs", "deutlich oberhalb des Referenzbereichs",
                "deutlich unterhalb des Referenzbereichs", null, null),
            listOf("H", "L", "HH", "LL", "N", null).map(TerminJson::kennzeichen),
        )
    }
}
