/*
 * Tests the battery report to the server. akku sets the capacity through the BatteryManager shadow
 * and sends a sticky ACTION_BATTERY_CHANGED carrying the charging state, and gesendet reads the
 * reported device states from the account's appEvents. The first test goes through the settings
 * UI, the periodic job and the "Jetzt senden" button; the second calls AkkuMeldung.lauf directly
 * to check the rule for each round.
 */
package de.valvolia.vitacare

import android.content.Intent
import android.os.BatteryManager
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import de.valvolia.vitacare.daten.AkkuMeldung
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 23: der Akkustand an den Server; dazu, wie ein Lauf HandyRegeln.akkuSenden anwendet. */
class AkkuTest : AblaufTest() {

    /**
     * Both sources are set because the capacity and the charging status are read through different
     * APIs.
     */
    private fun akku(prozent: Int, laedt: Boolean) {
        shadowOf(context.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, prozent)
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS,
            if (laedt) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING))
    }

    /** Die gemeldeten Gerätestände (battery, charging). */
    private fun gesendet() = konto.optJSONArray("appEvents")?.let { a -> List(a.length()) { a.getJSONObject(it).getJSONObject("device") } }.orEmpty()

    @Test fun einschaltenTaktRegelLaufUndJetztSenden() {
        akku(15, true)
        angemeldet()
        starte()
        warteAuf("Guten ")
        ui.onAllNodesWithText("Mehr")[0].performClick()
        klicke("Akku")
        warteAuf("Jetzt 15 %, lädt")
        ui.onNode(isToggleable()).performClick()
        klicke("3 Std.")
        klicke("Pausieren")
        knopf("Pausieren").assertIsSelected()
        // Choosing "3 Std." must yield a periodic job with a 3-hour interval, 10 800 000 ms.
        val auftrag = WorkManager.getInstance(context).getWorkInfosForUniqueWork("akku-takt").get().single()
        assertEquals(TimeUnit.HOURS.toMillis(3), auftrag.periodicityInfo!!.repeatIntervalMillis)
        // Ein Lauf des Auftrags: unter 20 %, aber es lädt, also gesendet.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(auftrag.id)
        // Although "Pausieren" is selected and 15 % is below the threshold, the battery is
        // charging, so the run sends.
        ui.waitUntil(15_000) { gesendet().isNotEmpty() }
        assertEquals(listOf(15, true), gesendet().single().let { listOf(it.getInt("battery"), it.getBoolean("charging")) })
        // „Jetzt senden“: erst lehnt der Server ab, dann steht der letzte Versand da.
        server.stoerung["import/app/events"] = 503
        klicke("Jetzt senden")
        warteAuf("Störung")
        server.stoerung.clear()
        klicke("Jetzt senden")
        ui.waitUntil(15_000) { ui.onAllNodesWithText("Störung").fetchSemanticsNodes().isEmpty() }
        warteAuf("(15 %)")
        assertEquals(2, gesendet().size)
    }

    /** Aus: kein Lauf; an: jede Runde zählt, unter 20 % ohne Laden nur gerade Runden, „Pausieren“ keine, erzwungen immer. */
    @Test fun laufFolgtDerAkkuRegel() {
        akku(15, false)
        angemeldet()
        assertFalse(AkkuMeldung.lauf(context))
        AkkuMeldung.setze(context, an = true)
        // At 15 % without charging, consecutive rounds alternate: send, skip, send.
        assertEquals(listOf(true, false, true), List(3) { AkkuMeldung.lauf(context) })
        AkkuMeldung.setze(context, beiNiedrig = "PAUSIEREN")
        // Under "Pausieren" only the forced call (argument true) sends, so the count reaches 3:
        // two reports from the rounds above plus this one.
        assertEquals(listOf(false, false, true), listOf(false, false, true).map { AkkuMeldung.lauf(context, it) })
        assertEquals(3, gesendet().size)
    }
}
