/*
 * Exercises the oximeter sync end to end under Robolectric. A Pulsoximeter from stubs supplies
 * recordings, live readings, battery level, clock offset and reachability, while the account JSON
 * on the server is read back in the asserts. Helpers pair the app, lay recordings on the device,
 * run Abgleich.laufe directly, or start AbgleichDienst from the intent the app sent and wait until
 * it stops. Outcomes are checked in the account's oximetry and appEvents data, the status kept by
 * Speicher, and Protokoll's entries, and through shadows in notifications, the next alarm and the
 * WorkManager jobs.
 */
package de.valvolia.vitacare

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.companion.AssociationInfo
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import de.valvolia.vitacare.Abgleich.Ausgang
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.Aufzeichnung
import stubs.Pulsoximeter

/** Jobs 17–21 und „Jetzt übertragen“ (Job 6) gegen den Geräte- und den Server-Stand-in, dazu ihre Regeln. */
class AbgleichTest : AblaufTest() {

    /**
     * One device per test instance; the test setter fields (dateien, akku, finger, uhrVersatz,
     * inReichweite) are changed by each test before the sync runs.
     */
    private val oximeter = Pulsoximeter()
    private val sn get() = oximeter.seriennummer
    private val app get() = context as Application

    @Before fun geraetAn() {
        oximeter.an(context)
        shadowOf(context.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Angemeldet und gekoppelt, wie nach Job 17. */
    private fun gekoppelt(): AssociationInfo {
        // Stores the association id the same way the UI pairing does. The AssociationInfo is
        // returned so a test can report the device appearing for exactly this association.
        angemeldet()
        return oximeter.kopplung(context).also {
            Speicher.merkeGeraet(context, Speicher.Geraet(oximeter.name, oximeter.adresse, it.id))
        }
    }

    /** Legt eine Aufzeichnung aufs Gerät: [minuten] lang, je 4 s eine Probe mit SpO₂ [spo2] (Nummer der Probe). */
    private fun nacht(beginn: String, minuten: Int, spo2: (Int) -> Int = { 95 }): String {
        // The file name is the start time as yyyyMMddHHmmss; it keys oximeter.dateien and is
        // returned for lookups in the account's files. One sample every 4 s gives 15 per minute,
        // so 30 minutes make 450 samples, each with pulse 60 and the SpO₂ that spo2 returns for
        // its index.
        val start = LocalDateTime.parse(beginn)
        return start.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
            .also { oximeter.dateien[it] = Aufzeichnung.baue(start, List(minuten * 15) { i -> spo2(i) to 60 }) }
    }

    /**
     * Throws a JSONException when no sync has written data for this serial number, which fails the
     * test.
     */
    private fun oxi() = konto.getJSONObject("oximetry").getJSONObject(sn)
    /**
     * Flattens the events of every appEvents entry and keeps only those of kind RUN; a missing
     * appEvents array yields an empty list.
     */
    private fun laeufe() = konto.optJSONArray("appEvents")?.let { a ->
        (0 until a.length()).flatMap { a.getJSONObject(it).getJSONArray("events").let { e -> List(e.length(), e::getJSONObject) } }
    }.orEmpty().filter { it.getString("kind") == "RUN" }
    private fun lief(anlass: String) = laeufe().any { it.getString("trigger") == anlass }
    private fun stand() = Speicher.stand(context)!!
    private fun mitteilungen() = shadowOf(context.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
    private fun wecker() = shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
    /**
     * Milliseconds until the next alarm. The result is only meaningful for alarms on the
     * elapsed-realtime clock, and the asserts allow 2000 ms either way.
     */
    private fun weckerIn() = (wecker()!!.triggerAtTime - SystemClock.elapsedRealtime()).toDouble()
    /**
     * runBlocking makes the sync finish before the next assert; the defaults are the button
     * trigger and the first attempt.
     */
    private fun abgleich(anlass: String = Protokoll.KNOPF, versuch: Int = 0) = runBlocking { Abgleich.laufe(context, anlass, versuch) }
    /**
     * Takes the first of possibly several nodes showing this text.
     */
    private fun reiter(titel: String) = ui.onAllNodesWithText(titel)[0].performClick()

    /**
     * Polls for up to 60 s. Idling the main looper between polls lets work posted to the main
     * thread run, which the condition often waits on.
     */
    private fun warte(fertig: () -> Boolean) {
        val ende = System.currentTimeMillis() + 60_000
        while (!fertig()) {
            check(System.currentTimeMillis() < ende) { "Zeit abgelaufen" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Startet den Dienst, den die App angestoßen hat, wie Android es täte, und wartet, bis er sich beendet. */
    private fun dienst(anlass: String) {
        // Consumes the next started-service intent, so each call sees the next one. The check on
        // the "anlass" extra makes sure the app started the service for the expected trigger.
        val absicht = shadowOf(app).nextStartedService
        assertEquals(anlass, absicht.getStringExtra("anlass"))
        val d = Robolectric.buildService(AbgleichDienst::class.java, absicht).create().startCommand(0, 1).get()
        warte { shadowOf(d).isStoppedBySelf }
    }

    // --- Jobs ---------------------------------------------------------------------------------

    @Test fun job17KoppelnSpeichertBeobachtetPlantUndGleichtAb() {
        // After the pairing dialog, the test expects association id 1 in Speicher, presence
        // observation on the device address, an alarm one interval ahead and exactly one periodic
        // job. Then the service started with GEKOPPELT must upload the recording laid down
        // beforehand.
        angemeldet()
        val datei = nacht("2025-06-01T22:30", 30)
        starte()
        warteAuf("Guten ")
        reiter("Abgleich")
        klicke("Pulsoximeter koppeln")
        warteAuf("offizielle Systemfenster")
        klicke("Weiter")
        ui.waitForIdle()
        oximeter.koppeln(context)
        warteAuf(oximeter.name)
        assertEquals(Speicher.Geraet(oximeter.name, oximeter.adresse, 1), Speicher.geraet(context))
        assertEquals(oximeter.adresse, shadowOf(context.getSystemService(CompanionDeviceManager::class.java)).lastObservingDevicePresenceDeviceAddress)
        assertEquals(Wecker.taktMs(context).toDouble(), weckerIn(), 2_000.0)
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork(Planung.REGELMAESSIG).get().size)
        dienst(Protokoll.GEKOPPELT)
        assertTrue(lief(Protokoll.GEKOPPELT))
        assertTrue(oxi().getJSONObject("files").has(datei))
    }

    @Test fun job18JetztUebertragenImAbgleich() {
        gekoppelt()
        val alt = nacht("2025-06-01T22:30", 30)
        nacht("2025-06-02T23:00", 60)
        nacht("2025-06-03T22:45", 90)
        // One of the three recordings already exists on the server with data "alt", so only 2
        // count as new, and the existing entry must stay unchanged.
        konto.put("oximetry", JSONObject().put(sn, JSONObject().put("files", JSONObject().put(alt, JSONObject().put("data", "alt")))))
        val nacht = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault())
        konto.put("lostRecordings", JSONObject().put(sn, JSONArray().put(JSONObject()
            .put("from", nacht.plusHours(2).toInstant().toString()).put("to", nacht.plusHours(3).toInstant().toString()))))
        // Schon einmal abgefragt, ohne Lücken: die neue gilt als verloren.
        Speicher.merkeVerlorene(context, emptyList())
        // The clock is 10 minutes off and must end up within 5 seconds after the run. The finger
        // reading drives the live measurement, which must collect at least 10 samples.
        oximeter.uhrVersatz = Duration.ofMinutes(10)
        oximeter.akku = 64
        oximeter.finger = 96 to 62
        starte()
        warteAuf("Guten ")
        reiter("Abgleich")
        klicke("Jetzt übertragen")
        // The longer wait covers the whole run, including the live measurement.
        ui.waitUntil(70_000) { lief(Protokoll.KNOPF) }
        warteAuf("2 neue Messungen übertragen")
        warteAuf("Live: SpO₂ 96 % · Puls 62 bpm")
        warteAuf("Aufzeichnung fehlt: ")
        warteAuf("Akku 64 %")
        assertEquals(3, oxi().getJSONObject("files").length())
        assertEquals("alt", oxi().getJSONObject("files").getJSONObject(alt).getString("data"))
        assertTrue(oximeter.uhrVersatz.abs() < Duration.ofSeconds(5))
        with(oxi().getJSONArray("live").getJSONObject(0)) {
            assertEquals(listOf(96, 62), listOf(getInt("spo2"), getInt("pulse")))
            assertTrue(getInt("samples") >= 10)
        }
        assertTrue("2 Messungen übertragen" in mitteilungen())
        assertEquals("OK", laeufe().single().getString("outcome"))
    }

    @Test fun job6JetztUebertragenAufDerUebersicht() {
        gekoppelt()
        oximeter.akku = 71
        starte()
        warteAuf("Noch kein Abgleich")
        klicke("Jetzt übertragen")
        warteAuf("Keine neuen Aufzeichnungen (0 auf dem Gerät)")
        warteAuf("Akku 71 %")
        assertTrue(lief(Protokoll.KNOPF))
    }

    /**
     * A boot before pairing sets no alarm. After pairing, a boot sets one 60 s ahead, and firing
     * it starts the service with WECKER. After that run the alarm moves to the full interval.
     */
    @Test fun job18UndJob21NachNeustartWeckerDannAbgleichUndAnwesenheitZuKurzDanach() {
        angemeldet()
        NeustartEmpfaenger().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(wecker())
        val kopplung = gekoppelt()
        NeustartEmpfaenger().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(60_000.0, weckerIn(), 2_000.0)
        wecker()!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        dienst(Protokoll.WECKER)
        assertTrue(lief(Protokoll.WECKER))
        assertEquals(Wecker.taktMs(context).toDouble(), weckerIn(), 2_000.0)
        // Das Gerät kommt gleich danach in Reichweite: der Lauf entfällt.
        Robolectric.buildService(Anwesenheit::class.java).create().get().onDeviceAppeared(kopplung)
        dienst(Protokoll.ANWESENHEIT)
        // Still a single entry: the presence-triggered run right after the alarm run left no
        // protocol entry.
        assertEquals(1, Protokoll.letzte(context, 10).size)
    }

    /**
     * Marking the constraints met lets the periodic job run. After it, the alarm must again sit 60
     * s ahead.
     */
    @Test fun job18WaechterGleichtAbUndStelltDenWecker() {
        gekoppelt()
        Planung.planeRegelmaessig(context)
        val arbeit = WorkManager.getInstance(context).getWorkInfosForUniqueWork(Planung.REGELMAESSIG).get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(arbeit.id)
        warte { lief(Protokoll.REGELMAESSIG) }
        assertEquals(60_000.0, weckerIn(), 2_000.0)
    }

    @Test fun job19GeraeteseiteZeigtProtokollUndEntferntDasGeraet() {
        // Seeds the state a failed run leaves behind, so the device page has address, serial
        // number, battery, status and last run to show. Removal must undo everything: stored
        // device, server ownership, associations, alarm and periodic work.
        gekoppelt()
        Speicher.merkeSeriennummer(context, sn)
        Speicher.merkeStand(context, "Gerät nicht erreichbar: außer Reichweite", false, 58)
        server.besitzer[sn] = konto
        Protokoll.lauf(context, Protokoll.KNOPF, System.currentTimeMillis(), "DEVICE_UNREACHABLE", "außer Reichweite", 0)
        Anwesenheit.beobachte(context, Speicher.geraet(context)!!)
        Wecker.stelle(context)
        Planung.planeRegelmaessig(context)
        starte()
        warteAuf("Guten ")
        reiter("Abgleich")
        knopf(oximeter.name).performClick()
        warteAuf("Gekoppeltes Gerät")
        for (t in listOf(oximeter.adresse, sn, "58 %", "Gerät nicht erreichbar", "„Jetzt übertragen“ · außer Reichweite")) warteAuf(t)
        klicke("Gerät entfernen")
        warteAuf("Gerät entfernen?")
        knopf("Entfernen").performClick()
        warteAuf("Kein Pulsoximeter gekoppelt")
        assertNull(Speicher.geraet(context))
        assertFalse(sn in server.besitzer)
        assertTrue(context.getSystemService(CompanionDeviceManager::class.java).myAssociations.isEmpty())
        assertNull(wecker())
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork(Planung.REGELMAESSIG).get().all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test fun job20TaktWaehlenStelltDenWeckerNeu() {
        // Choosing 15 minutes gives 15 × 60 000 = 900 000 ms, both as the stored interval and as
        // the distance to the next alarm.
        gekoppelt()
        starte()
        warteAuf("Guten ")
        reiter("Abgleich")
        klicke("Abgleich-Takt")
        klicke("Alle 15 Min.")
        assertEquals(15, Speicher.takt(context))
        assertEquals(900_000L, Wecker.taktMs(context))
        assertEquals(900_000.0, weckerIn(), 2_000.0)
    }

    // --- Regeln und Fehlerwege ----------------------------------------------------------------

    @Test fun fehlerwegeOhneErlaubnisAusserReichweite409Und401() {
        // Runs four failures in a row. Missing BLUETOOTH_CONNECT gives NICHT_EINGERICHTET. When
        // the device is out of range, the earlier battery value 77 is kept. An owner entry holding
        // a different account object blocks setup. Clearing the server's keys logs the app out and
        // removes the stored key.
        gekoppelt()
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(Ausgang.NICHT_EINGERICHTET, abgleich())
        assertEquals(Abgleich.OHNE_ERLAUBNIS, stand().text)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        Speicher.merkeStand(context, "vorher", true, 77)
        oximeter.inReichweite = false
        assertEquals(Ausgang.NICHT_ERREICHBAR, abgleich())
        assertTrue(stand().text.startsWith("Gerät nicht erreichbar"))
        assertEquals(77, stand().akku)
        oximeter.inReichweite = true
        server.besitzer[sn] = JSONObject()
        assertEquals(Ausgang.NICHT_EINGERICHTET, abgleich())
        assertEquals("Das Gerät gehört zu einem anderen Konto", stand().text)
        server.besitzer.remove(sn)
        server.schluessel.clear()
        assertEquals(Ausgang.ABGEMELDET, abgleich())
        assertNull(Speicher.schluessel(context))
        assertTrue("Vitacare-App abgemeldet" in mitteilungen())
        // Protokoll.letzte lists the newest entry first, so this order is the reverse of the four
        // runs above.
        assertEquals(listOf("LOGGED_OUT", "NOT_SET_UP", "DEVICE_UNREACHABLE", "NO_PERMISSION"),
            Protokoll.letzte(context, 10).map { it.getString("outcome") })
    }

    @Test fun ergebnisJeAusgang() {
        // As the expectations show, ERLEDIGT maps to OK unless the third argument is false, which
        // gives SERVER_REJECTED. NICHT_EINGERICHTET with the OHNE_ERLAUBNIS text gives
        // NO_PERMISSION and otherwise NOT_SET_UP. NICHT_ERREICHBAR is split by the fourth argument
        // into BLUETOOTH_OFF or DEVICE_UNREACHABLE.
        val e = Protokoll::ergebnis
        assertEquals("OK", e(Ausgang.ERLEDIGT, "x", true, true))
        assertEquals("OK", e(Ausgang.ERLEDIGT, null, null, true))
        assertEquals("SERVER_REJECTED", e(Ausgang.ERLEDIGT, "Vitacare: Nicht gefunden", false, true))
        assertEquals("NO_PERMISSION", e(Ausgang.NICHT_EINGERICHTET, Abgleich.OHNE_ERLAUBNIS, false, true))
        assertEquals("NOT_SET_UP", e(Ausgang.NICHT_EINGERICHTET, null, null, true))
        assertEquals("BLUETOOTH_OFF", e(Ausgang.NICHT_ERREICHBAR, "x", false, false))
        assertEquals("DEVICE_UNREACHABLE", e(Ausgang.NICHT_ERREICHBAR, "x", false, true))
        assertEquals("NETWORK_OR_SERVER", e(Ausgang.NOCHMAL, "x", false, true))
        assertEquals("LOGGED_OUT", e(Ausgang.ABGEMELDET, "x", false, true))
    }

    @Test fun automatischeAnlaesseKurzNachEinemLaufEntfallen() {
        // A button run 4 minutes ago is the reference; passing a time just before it as now stands
        // for a clock set back.
        val vor4 = System.currentTimeMillis() - 4 * 60_000
        Protokoll.lauf(context, Protokoll.KNOPF, vor4, "OK", null, 0)
        assertTrue(Abgleich.kuerzlichGelaufen(context))              // Takt 60 min: 5 min Abstand
        assertFalse(Abgleich.kuerzlichGelaufen(context, vor4 - 1))   // Uhr zurückgestellt
        Speicher.merkeTakt(context, 6)
        assertFalse(Abgleich.kuerzlichGelaufen(context))             // Takt 6 min: 3 min Abstand
        Speicher.merkeTakt(context, 60)
        // The presence run is skipped: it reports ERLEDIGT but adds no entry. A later attempt
        // (versuch 1) and a button run both go ahead; with no pairing they end NICHT_EINGERICHTET,
        // making 3 entries.
        assertEquals(Ausgang.ERLEDIGT, abgleich(Protokoll.ANWESENHEIT))
        assertEquals(1, Protokoll.letzte(context, 10).size)
        assertEquals(Ausgang.NICHT_EINGERICHTET, abgleich(Protokoll.ANWESENHEIT, versuch = 1))
        assertEquals(Ausgang.NICHT_EINGERICHTET, abgleich(Protokoll.KNOPF))
        assertEquals(3, Protokoll.letzte(context, 10).size)
    }

    /**
     * withTimeoutOrNull cancels the first run while it is still connecting to the unreachable
     * device and the second during the live measurement. Both must be logged as STOPPED without
     * replacing the stored status.
     */
    @Test fun abbruchBeimVerbindenUndWaehrendDerLivemessungEndetAlsGestoppt() {
        gekoppelt()
        Speicher.merkeStand(context, "vorher", false)
        oximeter.inReichweite = false
        runBlocking { withTimeoutOrNull(2_000) { Abgleich.laufe(context, Protokoll.KNOPF) } }
        oximeter.inReichweite = true
        oximeter.finger = 96 to 62
        runBlocking { withTimeoutOrNull(10_000) { Abgleich.laufe(context, Protokoll.KNOPF) } }
        assertEquals(listOf("STOPPED", "STOPPED"), Protokoll.letzte(context, 2).map { it.getString("outcome") })
        assertEquals("vorher", stand().text)
    }

    @Test fun verloreneNurWennNeuUndNaechteBeschrieben() {
        gekoppelt()
        // 450 minutes make 6750 samples. The first 675 (45 minutes) read 88 and the remaining 6075
        // read 96, so the mean is 0.1 × 88 + 0.9 × 96 = 95.2.
        nacht("2025-06-01T22:30", 450) { if (it < 675) 88 else 96 }   // 7 h 30 min, Ø 95,2
        nacht("2025-06-02T23:00", 45) { 0xFF }                         // keine gültige Probe
        val zone = ZoneId.systemDefault()
        val gestern = LocalDate.now().minusDays(1)
        val luecken = JSONArray()
        fun luecke(von: LocalDateTime, bis: LocalDateTime) = luecken.put(JSONObject()
            .put("from", von.atZone(zone).toInstant().toString()).put("to", bis.atZone(zone).toInstant().toString()))
        luecke(gestern.atTime(2, 10), gestern.atTime(3, 40))
        konto.put("lostRecordings", JSONObject().put(sn, luecken))
        assertEquals(Ausgang.ERLEDIGT, abgleich())
        // Nights are listed newest first. The night without valid samples shows dashes for average
        // and minimum.
        assertEquals(listOf("Mo., 02.06. · 45 min · SpO₂ Ø – % (min – %)", "So., 01.06. · 7 h 30 min · SpO₂ Ø 95,2 % (min 88 %)"),
            Speicher.naechte(context))
        // Die erste Abfrage merkt sich die Lücken nur.
        assertEquals(listOf("2 neue Messungen übertragen"), stand().text.lines())
        // The second run gets a gap across midnight, shown with both days, a gap of zero length,
        // shown as a single time, and one new 10-minute recording.
        luecke(gestern.atTime(23, 50), gestern.plusDays(1).atTime(0, 20))
        luecke(gestern.atTime(5, 0), gestern.atTime(5, 0))
        nacht("2025-06-03T22:00", 10)
        abgleich()
        val tag = DateTimeFormatter.ofPattern("EE, dd.MM.", Locale.GERMAN)
        assertEquals(listOf("1 neue Messung übertragen", "Aufzeichnung fehlt: ${gestern.format(tag)} 23:50 – ${gestern.plusDays(1).format(tag)} 00:20",
            "Aufzeichnung fehlt: ${gestern.format(tag)} 05:00"), stand().text.lines())
        // Ohne neue Aufzeichnung wird nicht wieder gefragt.
        luecke(gestern.atTime(7, 0), gestern.atTime(8, 0))
        abgleich()
        assertEquals(listOf("Keine neuen Aufzeichnungen (3 auf dem Gerät)"), stand().text.lines())
    }

    @Test fun arbeiterWiederholtBeiServerstoerungBisZumFuenftenVersuch() {
        gekoppelt()
        // Every upload of recording files answers 503.
        server.stoerung["import/oximetry/devices/$sn/files"] = 503
        fun arbeite(versuch: Int) = runBlocking {
            TestListenableWorkerBuilder<AbgleichWorker>(context).setRunAttemptCount(versuch)
                .setInputData(workDataOf(Planung.ANLASS to Protokoll.WECKER)).build().doWork()
        }
        // With attempt count 4 the worker asks to retry; with 5 it gives up and reports success.
        // Both attempts are logged as NETWORK_OR_SERVER.
        assertEquals(ListenableWorker.Result.retry(), arbeite(4))
        assertEquals(ListenableWorker.Result.success(), arbeite(5))
        assertEquals(listOf("NETWORK_OR_SERVER", "NETWORK_OR_SERVER"), Protokoll.letzte(context, 10).map { it.getString("outcome") })
    }
}
