package de.valvolia.vitacare.daten

import de.valvolia.vitacare.AblaufTest
import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** MedDaten.uebersicht: die Körpergröße aus dem Dashboard, sonst der letzte HEIGHT-Messwert. */
class MedDatenTest : AblaufTest() {

    private fun m(id: String, typ: String, wert: Int, tage: Long) = JSONObject().put("id", id).put("type", typ).put("value", wert)
        .put("measuredAt", Instant.now().minus(Duration.ofDays(tage)).toString()).put("source", "MANUAL")

    /** Messarten, letzte Werte und Verlaufslängen der Übersicht zu diesen Messwerten. */
    private fun karten(vararg m: JSONObject) = konto.put("measurements", JSONArray(m.toList())).let {
        MedDaten.uebersicht(context).vitalwerte.map { Triple(it.messart, it.letzter?.wert, it.verlauf.size) }
    }

    @Test
    fun groesseAusDemDashboardSonstRueckfallAufDenLetztenWert() {
        angemeldet()
        val puls = m("p", "PULSE", 70, 1)
        // Nur ältere Größen: der jüngste Wert kommt ohne Verlauf ans Ende.
        assertEquals(listOf(Triple(Messart.PULS, BigDecimal(70), 1), Triple(Messart.GROESSE, BigDecimal(165), 0)),
            karten(m("h1", "HEIGHT", 165, 200), puls, m("h0", "HEIGHT", 160, 400)))
        // Eine Größe im Dashboard bleibt mit ihrem Verlauf.
        assertEquals(listOf(Triple(Messart.GROESSE, BigDecimal(170), 1), Triple(Messart.PULS, BigDecimal(70), 1)),
            karten(m("h2", "HEIGHT", 170, 2), m("h1", "HEIGHT", 165, 200), puls))
        // Ohne jede Größe keine Karte.
        assertEquals(listOf(Messart.PULS), karten(puls).map { it.first })
    }
}
