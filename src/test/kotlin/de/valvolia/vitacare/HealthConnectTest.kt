package de.valvolia.vitacare

import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import de.valvolia.vitacare.daten.Gesundheitsdaten
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.HealthConnect

/** Jobs 22 und 30: Health Connect (gegen den Stand-in stubs/HealthConnect.kt) und seine Erklärung; dazu Gesundheitsdatens Wahl zwischen Geschichte und Änderungen. */
@Config(shadows = [HealthConnect.Dienst::class, HealthConnect.Widerruf::class])
class HealthConnectTest : AblaufTest() {

    private fun vor(tage: Long): Instant = Instant.now().minus(tage, ChronoUnit.DAYS)
    private fun beimServer() = (konto.optJSONObject("healthConnect") ?: JSONObject()).keySet()

    private fun seite(): ActivityScenario<MainActivity> {
        angemeldet()
        val s = starte()
        warteAuf("Guten ")
        ui.onAllNodesWithText("Abgleich")[0].performClick()
        klicke("Health Connect")
        warteAuf("Werte anderer Apps übernehmen")
        return s
    }

    @Test fun verbindenImportierenTypAusUndTrennen() {
        HealthConnect.einrichten()
        HealthConnect.gewicht(70.0, vor(40))
        val w = HealthConnect.gewicht(72.4, vor(1))
        val d = HealthConnect.blutdruck(120.0, 80.0, vor(2))
        val s = seite()
        warteAuf("Nicht verbunden")
        klicke("Verbinden")
        s.onActivity { HealthConnect.gewaehre(it, ohne = setOf(Gesundheitsdaten.HINTERGRUND)) }
        // Erste Freigabe: verbunden, der stündliche Auftrag steht, die letzten 30 Tage sind beim Server.
        warteAuf("Zuletzt: 2 neu")
        warteAuf("Letzter Import")
        assertEquals(setOf(w, d), beimServer())
        // Eine zweite Anfrage derselben Seite: das zuerst verweigerte Lesen im Hintergrund.
        warteAuf("Fehlt")
        klicke("Im Hintergrund lesen")
        s.onActivity {
            val offen = shadowOf(it).peekNextStartedActivityForResult().intent
            assertEquals(listOf(Gesundheitsdaten.HINTERGRUND), offen.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.toList())
            HealthConnect.gewaehre(it)
        }
        warteAuf("Erlaubt")
        assertEquals(listOf("BLOOD_PRESSURE", "120", "80", "de.beispiel.waage", "Beispiel W1"), konto.getJSONObject("healthConnect")
            .getJSONObject(d).let { r -> listOf("type", "value", "value2", "origin", "device").map { r.get(it).toString() } })
        // Danach nur Änderungen und Löschungen.
        HealthConnect.loesche(w)
        val w2 = HealthConnect.gewicht(71.0, vor(0))
        klicke("Jetzt importieren")
        warteAuf("Zuletzt: 1 neu, 1 gelöscht")
        assertEquals(setOf(d, w2), beimServer())
        // Blutdruck aus: der nächste Lauf des Auftrags lässt ihn weg.
        ui.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        warteAuf("Wird nicht übernommen")
        val d2 = HealthConnect.blutdruck(130.0, 85.0, vor(0))
        val w3 = HealthConnect.gewicht(71.5, vor(0))
        val auftrag = WorkManager.getInstance(context).getWorkInfosForUniqueWork("health-connect-takt").get().single().id
        WorkManagerTestInitHelper.getTestDriver(context)!!.run { setAllConstraintsMet(auftrag); setInitialDelayMet(auftrag) }
        ui.waitUntil(15_000) { w3 in beimServer() }
        assertTrue(d2 !in beimServer())
        // Fehler des Servers zeigt die Seite.
        server.stoerung["import/health-connect/records"] = 500
        klicke("Jetzt importieren")
        warteAuf("Störung")
        // Trennen fragt erst, dann ist alles weg: Zustand, Daten beim Server, Freigaben.
        klicke("Verbindung trennen")
        ui.onNode(hasText("Trennen") and hasAnyAncestor(isDialog())).performClick()
        warteAuf("Nicht verbunden")
        assertTrue(!konto.has("healthConnect"))
        assertTrue(runBlocking { Gesundheitsdaten.erlaubt(context) }.isEmpty())
    }

    @Test fun ohneHealthConnectSagtEsDieSeite() {
        seite()
        warteAuf("Health Connect gibt es auf diesem Handy nicht.")
    }

    /** Erstlauf: 30 Tage in Seiten; dann Änderungen (auch alte Werte); neue Typenwahl oder abgelaufene Marke: wieder die Geschichte. */
    @Test fun geschichteOderAenderungen() {
        HealthConnect.einrichten()
        angemeldet()
        val viele = (0L until 1001).map { HealthConnect.gewicht(70.0, vor(1).minusSeconds(it)) }
        HealthConnect.erteile(Gesundheitsdaten.gewuenscht(context))
        Gesundheitsdaten.verbinde(context)
        fun lauf(): Gesundheitsdaten.Stand {
            runBlocking { Gesundheitsdaten.lauf(context, true) }
            return Gesundheitsdaten.stand(context)!!
        }
        assertEquals(1001, lauf().neu)
        assertEquals(viele.toSet(), beimServer())
        // Änderungen bringen auch nachgetragene alte Werte und Löschungen.
        val alt = HealthConnect.gewicht(69.0, vor(40))
        HealthConnect.loesche(viele[0])
        assertEquals(Gesundheitsdaten.Stand(0, 1, 1, null), lauf().copy(zeit = 0))
        assertTrue(alt in beimServer())
        // Andere Typenwahl: die Marke gilt nicht, gelesen werden 30 Tage, alte Werte nicht.
        Gesundheitsdaten.setzeTyp(context, Gesundheitsdaten.Typ.BLUTDRUCK, false)
        val alt2 = HealthConnect.gewicht(69.5, vor(40))
        val neu = HealthConnect.gewicht(70.5, vor(0))
        assertEquals(1, lauf().neu)
        assertTrue(neu in beimServer() && alt2 !in beimServer())
        // Abgelaufene Marke: ebenso, eine Löschung davor bleibt beim Server; danach wieder Änderungen.
        HealthConnect.loesche(neu)
        HealthConnect.vergiss()
        assertEquals(Gesundheitsdaten.Stand(0, 0, 0, null), lauf().copy(zeit = 0))
        assertTrue(neu in beimServer())
        HealthConnect.loesche(viele[1])
        assertEquals(1, lauf().geloescht)
    }

    /** Health Connect sucht die Aktivität zur Aktion im Paket und startet sie. */
    @Test fun erklaerungOeffnetSichUndSchliesstMitZurueck() {
        val absicht = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(context.packageName)
        val ziel = context.packageManager.queryIntentActivities(absicht, 0).single().activityInfo
        val s = ActivityScenario.launch<GesundheitsdatenHinweis>(absicht.setClassName(ziel.packageName, ziel.name))
        warteAuf("Was die App liest")
        ui.onNodeWithContentDescription("Zurück").performClick()
        s.onActivity { assertTrue(it.isFinishing) }
    }
}
