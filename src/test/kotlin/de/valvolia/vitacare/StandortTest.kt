package de.valvolia.vitacare

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import de.valvolia.vitacare.daten.Standort
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 24: der Standort an den Server, vom Schalter über die Erlaubnis bis zu den Läufen des Auftrags. */
class StandortTest : AblaufTest() {

    private fun punkte() = konto.optJSONArray("locations")?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()

    /** Beantwortet die letzte Rechteanfrage der App: alles erlaubt. */
    private fun erlaube(s: ActivityScenario<MainActivity>) = s.onActivity {
        val anfrage = shadowOf(it).lastRequestedPermission
        shadowOf(it.application).grantPermissions(*anfrage.requestedPermissions)
        it.onRequestPermissionsResult(anfrage.requestCode, anfrage.requestedPermissions, IntArray(anfrage.requestedPermissions.size))
    }

    /** Android kennt gerade diese Position; dann läuft der Auftrag (der erste, sobald er darf). */
    private fun lauf(erster: Boolean, bis: () -> Boolean) {
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 52.123456789; longitude = 13.987654321; accuracy = 20f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        val id = WorkManager.getInstance(context).getWorkInfosForUniqueWork("standort-takt").get().single().id
        WorkManagerTestInitHelper.getTestDriver(context)!!.run { setAllConstraintsMet(id); if (!erster) setPeriodDelayMet(id) }
        ui.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); bis() }
    }

    @Test fun einschaltenAuftragPunkteUndPakete() {
        angemeldet()
        val s = starte()
        warteAuf("Guten ")
        ui.onAllNodesWithText("Mehr")[0].performClick()
        klicke("Standort")
        warteAuf("Noch nichts gesendet")
        ui.onNode(isToggleable()).performClick()
        erlaube(s)
        warteAuf("Alle 1 Std., ungefähr")
        klicke("15 Min.")
        warteAuf("Alle 15 Min.")
        // Ohne „immer erlaubt“ führt ein Knopf in die Einstellungen der App.
        klicke("App-Einstellungen")
        s.onActivity { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(it).nextStartedActivity.action) }
        // Der Server lehnt ab: der ungefähre Punkt bleibt liegen.
        server.stoerung["import/locations"] = 503
        lauf(true) { Standort.fehler(context) == "Störung" }
        server.stoerung.clear()
        // „Genau“ fragt die genaue Erlaubnis; der nächste Lauf sendet beide Punkte, dann fallen sie weg.
        klicke("Genau")
        erlaube(s)
        warteAuf("Alle 15 Min., genau")
        lauf(false) { punkte().size >= 2 }
        assertEquals(listOf(52.12 to false, 52.123457 to true), punkte().map { it.getDouble("latitude") to it.getBoolean("precise") })
        lauf(false) { punkte().size >= 3 }
        assertEquals(3, punkte().size)
    }
}
