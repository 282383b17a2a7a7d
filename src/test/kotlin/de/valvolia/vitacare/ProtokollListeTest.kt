/*
 * Exercises Protokoll.Liste on JSONArrays of events that carry kind, occurredAt and an optional
 * sent flag, all timed from the fixed instant jetzt. fuegeHinzu merges new events into the stored
 * ones, drops expired ones, sorts by time and caps the length. offene picks unsent events for
 * sending, and markiereGesendet flags them afterwards.
 */
package de.valvolia.vitacare

import de.valvolia.vitacare.Protokoll.Liste
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
class ProtokollListeTest {

    private val jetzt = Instant.parse("2025-03-10T12:00:00Z")

    /**
     * Builds one event vor before jetzt; a negative duration puts it in the future, and the sent
     * key is written only when gesendet is given.
     */
    private fun e(art: String, vor: Duration, gesendet: Boolean? = null) = JSONObject()
        .put("kind", art)
        .put("occurredAt", jetzt.minus(vor).toString())
        .apply { gesendet?.let { put("sent", it) } }

    private fun zeiten(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it).getString("occurredAt") }

    @Test
    fun fuegeHinzuVerwirftAbgelaufene() {
        val tag = Duration.ofDays(1)
        // Expected survivors, oldest first: an unsent event just under 30 days old, an unsent one
        // at 4 days, a sent one just under 3 days, and one an hour in the future.
        val bleibt = listOf(
            e("RUN", tag.multipliedBy(30).minusMinutes(1)),
            e("EXIT", tag.multipliedBy(4)),
            e("RUN", tag.multipliedBy(3).minusMinutes(1), gesendet = true),
            e("RUN", Duration.ofHours(-1)),
        )
        // Exactly 30 days unsent and exactly 3 days sent are already dropped, so both age limits
        // exclude the boundary.
        val weg = listOf(e("RUN", tag.multipliedBy(30)), e("EXIT", tag.multipliedBy(3), gesendet = true))
        val ergebnis = Liste.fuegeHinzu(JSONArray(weg + bleibt.take(2)), bleibt.drop(2), jetzt.toEpochMilli())
        assertEquals(bleibt.map { it.getString("occurredAt") }, zeiten(ergebnis))
    }

    @Test
    fun fuegeHinzuSortiertUndBehaeltDieNeuesten() {
        val alt = (1..Liste.HOECHSTENS).map { e("RUN", Duration.ofMinutes(it.toLong())) } // neueste zuerst
        val ergebnis = Liste.fuegeHinzu(JSONArray(alt), listOf(e("EXIT", Duration.ZERO)), jetzt.toEpochMilli())
        assertEquals(Liste.HOECHSTENS, ergebnis.length())
        val z = zeiten(ergebnis)
        // The oldest entry, HOECHSTENS minutes back, is the one cut, so the first left is
        // HOECHSTENS − 1 minutes old.
        assertEquals(jetzt.minusSeconds(60L * (Liste.HOECHSTENS - 1)).toString(), z.first())
        assertEquals(jetzt.toString(), z.last())
        assertEquals(z.sortedBy { Instant.parse(it) }, z)
        // Gleiche Zeit: Reihenfolge des Einfügens bleibt.
        val gleich = Liste.fuegeHinzu(JSONArray(), listOf(e("RUN", Duration.ZERO), e("EXIT", Duration.ZERO)), jetzt.toEpochMilli())
        assertEquals("RUN", gleich.getJSONObject(0).getString("kind"))
    }

    @Test
    fun offeneOhneGesendeteUndOhneFeld() {
        val liste = JSONArray(
            listOf(e("RUN", Duration.ofMinutes(4)), e("RUN", Duration.ofMinutes(3), true),
                e("EXIT", Duration.ofMinutes(2), false), e("RUN", Duration.ofMinutes(1))),
        )
        // Events count as open when sent is false or missing; with limit 2 the first two
        // qualifying are 4 and 2 minutes back, skipping the sent one.
        val offen = Liste.offene(liste, 2)
        assertEquals(listOf(jetzt.minusSeconds(240).toString(), jetzt.minusSeconds(120).toString()),
            offen.map { it.getString("occurredAt") })
        // The returned object lacks sent while the stored entry keeps it, so offene leaves the
        // list itself unchanged.
        assertFalse(offen[1].has("sent"))
        assertTrue(liste.getJSONObject(2).has("sent"))
    }

    @Test
    fun markiereGesendetNachArtUndZeit() {
        val liste = JSONArray(listOf(e("RUN", Duration.ofMinutes(5)), e("EXIT", Duration.ofMinutes(5)),
            e("RUN", Duration.ofMinutes(1)), e("RUN", Duration.ofMinutes(5))))
        // Only entries matching both kind and occurredAt get flagged: both RUN events 5 minutes
        // back, not the EXIT at the same time nor the later RUN.
        Liste.markiereGesendet(liste, listOf(e("RUN", Duration.ofMinutes(5))))
        assertEquals(listOf(true, false, false, true), (0 until 4).map { liste.getJSONObject(it).optBoolean("sent") })
    }
}
