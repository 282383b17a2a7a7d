/*
 * Exercises medication reminders end to end under Robolectric with a synchronous test WorkManager.
 * Switching reminders on starts a unique plan job. Its run posts notifications for due intakes and
 * keeps one exact wake-up alarm for the next one. The Genommen action queues a confirmation, which
 * a separate send job delivers once its constraints are released. The @Before step must run first
 * so that WorkManager, the notification permission and an account with its own time zone exist
 * before anything is scheduled. Server faults are injected per path through server.stoerung.
 */
package de.valvolia.vitacare

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.Configuration
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import de.valvolia.vitacare.ui.Reiter
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 14 und 21: Erinnerungen an Medikamente; dazu Planfehler des Servers und die Warteschlange der Bestätigungen. */
class ErinnerungenTest : AblaufTest() {

    /** Die Zone des Kontos: dort ist es gerade 12 Uhr. */
    private val zone = ZoneOffset.ofTotalSeconds(12 * 3600 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60 * 60)

    @Before fun bereite() {
        // With the synchronous executor, work runs inline when the test driver releases its
        // constraints, so assertions right after setAllConstraintsMet see the finished state.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Granted up front so the app is permitted to post notifications.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The empty medication list means nothing is due until a test adds medications.
        konto.put("timeZone", zone.id).put("medications", JSONArray())
        angemeldet()
    }

    /**
     * Appends one medication with strength 5 mg and one schedule per given time of day, each with
     * dose 1 Stück; this is the source of the notification text checked below.
     */
    private fun medikament(id: String, vararg zeiten: String) = konto.getJSONArray("medications").put(JSONObject()
        .put("id", id).put("name", "Med $id").put("strength", "5 mg")
        .put("schedules", JSONArray(zeiten.map { JSONObject().put("timeOfDay", it).put("dose", 1).put("doseUnit", "Stück") })))

    /**
     * Turns a local time in the account zone, optionally some days ahead, into epoch milliseconds,
     * the unit used for alarm times and notification ids.
     */
    private fun um(zeit: String, tage: Long = 0) =
        LocalDate.now(zone).plusDays(tage).atTime(LocalTime.parse(zeit)).atZone(zone).toInstant().toEpochMilli()

    /**
     * These getters re-read the shadows on every access, so each assertion sees the current
     * notifications and alarms.
     */
    private val mitteilungen get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val wecker get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val treiber get() = WorkManagerTestInitHelper.getTestDriver(context)!!
    /**
     * single() also asserts that exactly one work entry exists under the unique name.
     */
    private fun arbeit(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single()
    /**
     * Intakes the server has recorded; an empty list while the account has no intakes key.
     */
    private fun intakes() = konto.optJSONArray("intakes")?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()

    @Test fun vomSchalterUeberPlanMitteilungUndGenommenZumServer() {
        starte()
        warteAuf("Guten ")
        ui.onAllNodesWithText("Mehr")[0].performClick()
        knopf("Erinnerungen").performScrollTo().performClick()
        warteAuf("Aus. Eingeschaltet")
        ui.onNode(isToggleable()).performClick()
        // Switching on with no medications leaves nothing to remind about.
        warteAuf("Keine Erinnerung in den nächsten 48 Stunden")
        // Was der Server danach plant, holt der 6-stündliche Plan-Auftrag.
        medikament("a", "11:00", "13:00")
        medikament("b", "10:30")
        // Releasing the plan job's constraints runs it at once against the two medications just
        // added.
        treiber.setAllConstraintsMet(arbeit("einnahmen-plan").id)
        // The notification id is 1000 plus the due time in minutes modulo 1,000,000. For example,
        // 29,012,345 minutes gives 12,345 and so id 13,345.
        val nummer = 1000 + (um("11:00") / 60_000 % 1_000_000).toInt()
        val n = mitteilungen.getNotification(nummer)
        // At 12:00 the 10:30 and 11:00 intakes each get a notification, while 13:00 lies ahead.
        assertEquals(2, mitteilungen.allNotifications.size)
        assertEquals("medikamente" to "Med a 5 mg · 1 Stück", n.channelId to n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping the notification must open MainActivity on the medications tab; the two intents
        // are compared through their URI form.
        assertEquals(MainActivity.oeffne(context, Reiter.MEDIKAMENTE).toUri(0), shadowOf(n.contentIntent).savedIntent.toUri(0))
        // Ein Wecker, auf die nächste Einnahme; sein Auslösen erreicht ErinnerungEmpfaenger, der ihn neu stellt.
        val w = wecker.single()
        // The only alarm is an RTC_WAKEUP at 13:00, the earliest intake still in the future.
        assertEquals(AlarmManager.RTC_WAKEUP to um("13:00"), w.type to w.triggerAtTime)
        shadowOf(context.getSystemService(AlarmManager::class.java)).fireAlarm(w)
        shadowOf(Looper.getMainLooper()).idle()
        // The re-set alarm still targets 13:00, since nothing has changed the earliest future
        // intake.
        assertEquals(um("13:00"), wecker.single().triggerAtTime)
        // „Genommen“: Mitteilung weg, Auftrag wartet auf Netz und sendet dann.
        assertEquals("Genommen", n.actions.single().title)
        n.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, mitteilungen.getNotification(nummer))
        // The send job is held by its constraints, so the account has no intakes yet.
        assertTrue(intakes().isEmpty())
        treiber.setAllConstraintsMet(arbeit("einnahmen-senden").id)
        assertEquals(WorkInfo.State.SUCCEEDED, arbeit("einnahmen-senden").state)
        // The server receives a TAKEN intake for medication a, with the due time as an ISO
        // instant.
        assertEquals(listOf(listOf("a", Instant.ofEpochMilli(um("11:00")).toString(), "TAKEN")),
            intakes().map { e -> listOf("medicationId", "dueAt", "status").map(e::getString) })
        // Ausschalten räumt Aufträge, Wecker, Mitteilungen und Gemerktes ab.
        ui.onNode(isToggleable()).performClick()
        warteAuf("Aus. Eingeschaltet")
        assertEquals(WorkInfo.State.CANCELLED, arbeit("einnahmen-plan").state)
        assertTrue(wecker.isEmpty() && mitteilungen.allNotifications.isEmpty())
        // Only the on flag remains in the reminder preferences.
        assertEquals(setOf("an"), context.getSharedPreferences("vitacare-einnahmen", 0).all.keys)
    }

    @Test fun nachNeustartErscheintDasInzwischenFaelligeUndDerWeckerStehtNeu() {
        Einnahmen.schalte(context, true)
        // A time four seconds ahead, truncated to whole seconds so that the schedule and um()
        // agree.
        val bald = LocalTime.now(zone).plusSeconds(4).withNano(0).toString()
        medikament("a", bald)
        Einnahmen.aktualisiere(context)
        assertEquals(um(bald), wecker.single().triggerAtTime)
        assertTrue(mitteilungen.allNotifications.isEmpty())
        // Sleeps until just past that time, so the intake is due when the boot broadcast arrives.
        Thread.sleep(um(bald) - System.currentTimeMillis() + 200)
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, mitteilungen.allNotifications.size)
        // After the boot broadcast the missed intake is shown and the alarm moves to the same time
        // tomorrow.
        assertEquals(um(bald, 1), wecker.single().triggerAtTime)
    }

    @Test fun planFehlerDesServers() {
        Einnahmen.schalte(context, true)
        // Each round clears the previous fault. 403 and 404 from the due-intakes endpoint each
        // produce their own status text, and with no fault the normal empty state returns.
        for ((status, text) in listOf(403 to "Dieser Zugang darf", 404 to "Der Server kennt", null to "Keine Erinnerung")) {
            server.stoerung.clear()
            status?.let { server.stoerung["import/medications/intakes/due"] = it }
            Einnahmen.aktualisiere(context)
            // The status text doubles as the failure message, so a mismatch shows what was
            // actually displayed.
            assertTrue(Einnahmen.standText(context), Einnahmen.standText(context).startsWith(text))
        }
        // 401: Sitzung weg, die Erinnerungen schalten sich aus.
        server.schluessel.clear()
        // With the server's key table cleared, the stored session is unknown to it; this refresh
        // switches reminders off and cancels the plan job.
        Einnahmen.aktualisiere(context)
        assertFalse(Einnahmen.an(context))
        assertEquals(WorkInfo.State.CANCELLED, arbeit("einnahmen-plan").state)
    }

    @Test fun bestaetigungenBleibenBisDerServerSieAnnimmtOderEndgueltigAblehnt() {
        medikament("a", "11:00")
        medikament("b", "11:00")
        Einnahmen.schalte(context, true)
        Einnahmen.aktualisiere(context)
        // b kennt der Server nicht mehr (404: verworfen); erst lehnt er alles vorübergehend ab.
        konto.getJSONArray("medications").remove(1)
        server.stoerung["import/medications/intakes"] = 503
        // a and b share the 11:00 slot, so marking it taken queues two confirmations.
        Einnahmen.genommen(context, um("11:00"))
        val id = arbeit("einnahmen-senden").id
        treiber.setAllConstraintsMet(id)
        // Under the 503 the job retries: it stays enqueued after one attempt, and the status text
        // counts both unsent confirmations.
        assertEquals(WorkInfo.State.ENQUEUED to 1, arbeit("einnahmen-senden").let { it.state to it.runAttemptCount })
        assertTrue(Einnahmen.standText(context).endsWith("2 Bestätigung(en) noch nicht gesendet"))
        server.stoerung.clear()
        treiber.setAllConstraintsMet(id)
        assertEquals(WorkInfo.State.SUCCEEDED, arbeit("einnahmen-senden").state)
        // Once the server recovers, only a arrives; b's confirmation is dropped rather than kept,
        // so the status no longer mentions unsent items.
        assertEquals(listOf("a"), intakes().map { it.getString("medicationId") })
        assertFalse(Einnahmen.standText(context).contains("noch nicht gesendet"))
        // Nach zehn Versuchen gibt der Auftrag auf.
        server.stoerung["import/medications/intakes"] = 503
        Einnahmen.genommen(context, um("11:00"))
        // Runs the worker directly with a preset attempt count while the 503 is still active: a
        // count of 9 asks for a retry, and a count of 10 returns success.
        fun lauf(n: Int) = TestWorkerBuilder<EinnahmenSendenWorker>(context, SynchronousExecutor()).setRunAttemptCount(n).build().doWork()
        assertEquals(listOf(Result.retry(), Result.success()), listOf(lauf(9), lauf(10)))
    }
}
