/*
 * Keeps a local medication reminder schedule in private preferences and turns it into
 * notifications plus one alarm. A periodic WorkManager job refreshes the schedule from the server.
 * aktualisiere first sends stored confirmations, then fetches and stores the schedule, prunes
 * remembered keys and stale notifications, and finally calls melde, which shows what is due and
 * sets the alarm for the next time. The "Genommen" action broadcasts the reminder time to
 * ErinnerungEmpfaenger. genommen records a confirmation in the "offen" list and queues a send job,
 * and sendeOffene removes entries only once they are accepted or finally rejected. Every entry
 * point checks the "an" flag first, so after raeumeAb nothing is written again.
 */
package de.valvolia.vitacare

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import de.valvolia.vitacare.ui.Reiter

import java.io.IOException
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Erinnert zur Einnahmezeit an Medikamente und meldet Bestätigungen an den Server.
 *
 * Die App holt die Einnahmen der nächsten 48 Stunden als Plan, zeigt fällige
 * Termine als Mitteilung und stellt einen einzigen Wecker auf den nächsten
 * Zeitpunkt. Bestätigungen bleiben gespeichert, bis der Server sie angenommen
 * hat.
 */
object Einnahmen {

    /** Ein Medikament zu seiner Einnahmezeit, in der Form des Servers. */
    data class Einnahme(
        val medikament: String,
        val dueAt: String,
        /** Zeitpunkt der Erinnerung, in Millisekunden ab 1970. */
        val um: Long,
        val name: String,
        val staerke: String,
        val dosis: String,
    ) {
        /**
         * Identifies one dose across refreshes, e.g. medication "m1" with dueAt text "X" gives
         * "m1@X"; the raw dueAt string is compared, not the instant, and Plan.bestaetigt builds
         * the same format from stored JSON, so both must stay in step.
         */
        val schluessel: String get() = "$medikament@$dueAt"
    }

    /** Ein Erinnern-Zeitpunkt mit allen dort fälligen Medikamenten. */
    data class Termin(val um: Long, val einnahmen: List<Einnahme>)

    /** Wie viele Stunden voraus der Plan geholt wird. */
    const val STUNDEN = 48

    /** Abstand in Stunden, in dem der Plan aufgefrischt wird. */
    const val AUFFRISCHEN_STUNDEN = 6L

    /**
     * Action of the "Genommen" button broadcast; EXTRA_UM carries the reminder time in
     * milliseconds so the receiver can hand it on.
     */
    const val AKTION_GENOMMEN = "de.valvolia.vitacare.EINNAHME_GENOMMEN"
    const val EXTRA_UM = "um"

    /**
     * Private preferences file holding the keys an, plan, offen, gemeldet, gezeigt, geholt and
     * hinweis.
     */
    private const val DATEI = "vitacare-einnahmen"
    private const val KANAL = "medikamente"
    private const val TAG = "Vitacare"
    /**
     * Fixed request code for the one alarm PendingIntent; because code and intent never change,
     * every stelleWecker call replaces or cancels the same alarm.
     */
    private const val WECKER_NUMMER = 1
    /**
     * Unique work names keep at most one refresh job and one chain of send jobs.
     */
    private const val AUFTRAG_PLAN = "einnahmen-plan"
    private const val AUFTRAG_SENDEN = "einnahmen-senden"

    /** Aufträge laufen nur mit Netz. */
    private val mitNetz = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    private fun prefs(context: Context) =
        context.getSharedPreferences(DATEI, Context.MODE_PRIVATE)

    /**
     * Defaults to false, so nothing is fetched, shown or scheduled until the user switches
     * reminders on.
     */
    fun an(context: Context) = prefs(context).getBoolean("an", false)

    /**
     * Merkt sich die Entscheidung. Eingeschaltet wird das Auffrischen geplant,
     * ausgeschaltet wird alles abgebaut.
     */
    @Synchronized
    fun schalte(context: Context, an: Boolean) {
        // apply updates the in-memory value at once, so the an() checks in the calls that follow
        // already see the new state.
        prefs(context).edit().putBoolean("an", an).apply()
        if (an) planeAuffrischen(context) else raeumeAb(context)
    }

    /**
     * Frischt den Plan alle [AUFFRISCHEN_STUNDEN] Stunden auf, nur mit Netz.
     *
     * KEEP lässt eine schon geplante Wiederholung bestehen, statt den Zeitraum
     * bei jedem Start neu beginnen zu lassen.
     */
    fun planeAuffrischen(context: Context) {
        // Callers may invoke this on every start; when switched off it must not re-create the job
        // that raeumeAb cancelled.
        if (!an(context)) return
        val auftrag = PeriodicWorkRequestBuilder<EinnahmenPlanWorker>(
            AUFFRISCHEN_STUNDEN,
            TimeUnit.HOURS,
        ).setConstraints(mitNetz).build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(AUFTRAG_PLAN, ExistingPeriodicWorkPolicy.KEEP, auftrag)
    }

    /**
     * Stellt einen Auftrag zum Senden der offenen Bestätigungen an, nur mit Netz
     * und mit exponentiell wachsender Wartezeit nach Fehlschlägen. Weitere
     * Aufträge werden hinten angehängt.
     */
    private fun planeSenden(context: Context) {
        // The backoff only takes effect when the worker asks for a retry; with EXPONENTIAL and one
        // minute, the waiting time doubles from one minute on each attempt.
        val auftrag = OneTimeWorkRequestBuilder<EinnahmenSendenWorker>()
            .setConstraints(mitNetz)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
        // APPEND_OR_REPLACE chains a new request behind a pending one, and starts a fresh chain if
        // the previous work failed or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork(
            AUFTRAG_SENDEN,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            auftrag,
        )
    }

    // ── Plan ──────────────────────────────────────────────────────────────────

    /**
     * Sendet die offenen Bestätigungen. Liefert false, wenn ein erneuter Versuch
     * lohnt; endgültige Ablehnungen (4xx außer 429) gelten als erledigt.
     */
    fun sendeVorgemerkte(context: Context): Boolean {
        // When switched off or without a key, true is returned so no retry is scheduled; stored
        // confirmations are left untouched.
        if (!an(context) || Speicher.schluessel(context) == null) return true
        return try {
            // sendeOffene stops at the first failure that is not final, so entries after it stay
            // stored for the next run.
            sendeOffene(context)
            true
        } catch (e: VitacareApi.Fehler) {
            Log.i(TAG, "Bestätigung nicht gesendet: ${e.status} ${e.message}")
            // E.g. 403 gives true (no retry) while 429 or 500 give false; with true the entry
            // stays in "offen" and is tried again by the next send or refresh.
            e.status in 400..499 && e.status != 429
        } catch (e: IOException) {
            Log.i(TAG, "Bestätigung nicht gesendet: ${e.message}")
            // Network failures are always worth another attempt.
            false
        }
    }

    /**
     * The stored raw server array is parsed anew on each call; missing or unreadable JSON gives an
     * empty plan instead of an exception.
     */
    private fun plan(context: Context): List<Einnahme> = runCatching {
        Plan.lies(JSONArray(prefs(context).getString("plan", "[]")))
    }.getOrDefault(emptyList())

    /** Bestätigungen, die der Server noch nicht angenommen hat. */
    private fun offen(context: Context): JSONArray = runCatching {
        // Each call returns a fresh array parsed from preferences, so callers change a copy until
        // they write it back.
        JSONArray(prefs(context).getString("offen", "[]"))
    }.getOrDefault(JSONArray())

    /** Schlüssel der Einnahmen, die schon gemeldet oder bestätigt wurden. */
    private fun gemeldet(context: Context): Set<String> =
        prefs(context).getStringSet("gemeldet", emptySet()).orEmpty().toSet()

    /** Zeitpunkte der gezeigten Mitteilungen. */
    private fun gezeigt(context: Context): Set<String> =
        prefs(context).getStringSet("gezeigt", emptySet()).orEmpty().toSet()

    /**
     * Sendet offene Bestätigungen, holt den Plan neu und meldet danach, was
     * fällig ist. Ohne Schlüssel wird ausgeschaltet.
     */
    fun aktualisiere(context: Context) {
        if (!an(context)) return
        // Without a key the reminders are switched off, which clears all stored data.
        if (Speicher.schluessel(context) == null) {
            schalte(context, false)
            return
        }
        try {
            // Confirmations are sent before the fetch, so a non-final send failure (e.g. 500)
            // skips the fetch and only melde runs, on the old plan.
            sendeOffene(context)
            val frisch = VitacareApi.faelligeEinnahmen(context, Einnahmen.STUNDEN)
            // Fetching and parsing happen outside the lock, so a slow network does not block
            // genommen or melde.
            val neu = Plan.lies(frisch)
            // Wurde inzwischen ausgeschaltet, bleibt nichts gespeichert.
            synchronized(this) {
                // synchronized is inline, so this return leaves aktualisiere entirely and melde is
                // not called either.
                if (!an(context)) return
                // Stores the raw response for plan(), trims gemeldet to keys the new plan still
                // has so the set cannot grow forever, records the fetch time for standText and
                // clears any earlier hint.
                prefs(context).edit()
                    .putString("plan", frisch.toString())
                    .putStringSet("gemeldet", Plan.behalte(gemeldet(context), neu))
                    .putLong("geholt", System.currentTimeMillis())
                    .remove("hinweis")
                    .apply()
                // Runs under the same lock so gezeigt is trimmed against exactly the plan just
                // stored.
                entferneErledigte(context, neu)
            }
        } catch (e: VitacareApi.Fehler) {
            Log.i(TAG, "Einnahmen nicht geholt: ${e.status} ${e.message}")
            // 401: Sitzung weg, die Erinnerungen werden ausgeschaltet.
            if (e.status == 401) {
                // A lost session switches off and clears everything; melde is skipped because the
                // plan is gone.
                schalte(context, false)
                return
            }
            // 403 und 404 bekommen einen Hinweis für die Oberfläche.
            val hinweis = when (e.status) {
                403 -> "Dieser Zugang darf die Einnahmen nicht lesen – bitte einmal ab- und neu anmelden."
                404 -> "Der Server kennt die Erinnerungen noch nicht."
                else -> null
            }
            hinweis?.let {
                prefs(context).edit().putString("hinweis", it).apply()
            }
        } catch (e: IOException) {
            // Without network the old plan is kept, so reminders still work offline.
            Log.i(TAG, "Einnahmen nicht geholt: ${e.message}")
        }
        // Reached after success and after every failure except 401 or a switch-off during the
        // fetch.
        melde(context)
    }

    /** Meldet, was zum Zeitpunkt fällig ist, und setzt den Wecker neu. */
    @Synchronized
    fun melde(context: Context) {
        if (!an(context)) return
        val jetzt = System.currentTimeMillis()
        // Doses confirmed locally but not yet accepted by the server count as done.
        val bestaetigt = Plan.bestaetigt(offen(context))
        // Bestätigtes wird weder gemeldet noch geweckt.
        val plan = plan(context).filterNot { it.schluessel in bestaetigt }
        val gemeldet = gemeldet(context).toMutableSet()
        // Each due time is shown once: its keys go into gemeldet, so the next melde skips them.
        for (termin in Plan.faellig(plan, jetzt, gemeldet)) {
            zeige(context, termin)
            gemeldet += termin.einnahmen.map { it.schluessel }
        }
        // Written once after the loop, together with all keys shown in this pass.
        prefs(context).edit().putStringSet("gemeldet", gemeldet).apply()
        // Only future doses not yet reported can set the alarm; with none left the alarm is
        // cancelled.
        stelleWecker(context, Plan.naechster(plan, jetzt, gemeldet))
    }

    /**
     * Hält alle Einnahmen zum Zeitpunkt [um] als genommen fest, nimmt die
     * Mitteilung zurück und plant das Senden. Die Bestätigungen bleiben
     * gespeichert, bis der Server sie angenommen hat.
     */
    @Synchronized
    fun genommen(context: Context, um: Long) {
        if (!an(context)) return
        var offen = offen(context)
        // One timestamp for all doses of this reminder time.
        val genommenUm = Instant.now()
        val gemeldet = gemeldet(context).toMutableSet()
        // Matches every dose with exactly this reminder time, e.g. an all-day dose shifted by nine
        // hours and a timed dose at the same instant are confirmed together.
        for (einnahme in plan(context).filter { it.um == um }) {
            // Tapping twice leaves one entry for the dose, carrying the later takenAt.
            offen = Plan.mitBestaetigung(offen, einnahme, genommenUm)
            gemeldet += einnahme.schluessel
        }
        prefs(context).edit()
            .putString("offen", offen.toString())
            .putStringSet("gemeldet", gemeldet)
            .apply()
        // Same id that zeige derived from this time, so exactly that notification is removed.
        context.getSystemService(NotificationManager::class.java).cancel(nummer(um))
        prefs(context).edit()
            .putStringSet("gezeigt", gezeigt(context) - um.toString())
            .apply()
        planeSenden(context)
    }

    /** Dem Server melden und den Eintrag erst entfernen, wenn er angenommen oder endgültig abgelehnt ist. */
    private fun sendeOffene(context: Context) {
        // Snapshot for the loop; confirmations added meanwhile wait for the next send.
        val offen = offen(context)
        for (i in 0 until offen.length()) {
            val eintrag = offen.getJSONObject(i)
            try {
                VitacareApi.trageEinnahmeEin(context, eintrag)
            } catch (e: VitacareApi.Fehler) {
                // 400 und 404 gelten als endgültig: der Eintrag wird verworfen.
                // Alles andere bricht ab und wird später erneut versucht.
                if (e.status != 400 && e.status != 404) throw e
                // The entry is dropped below like a successful one.
                Log.i(TAG, "Bestätigung verworfen: ${e.status} ${e.message}")
            }
            // Because ohne also matches takenAt, a dose re-confirmed during the send keeps its
            // newer entry, which is sent in the next round.
            synchronized(this) {
                // Aus dem aktuellen Stand entfernen, nicht aus der Kopie, über
                // die die Schleife läuft.
                prefs(context).edit()
                    .putString("offen", Plan.ohne(offen(context), eintrag).toString())
                    .apply()
            }
        }
    }

    // ── Text für die Oberfläche ───────────────────────────────────────────────

    /** Ein Satz über den Stand: an, aus, und – wenn an – die nächste Erinnerung. */
    fun standText(context: Context): String {
        if (!an(context)) {
            return "Aus. Eingeschaltet erinnert das Handy zur Einnahmezeit an die Medikamente aus Vitacare – auch ohne Netz. Den Plan frischt die App beim Öffnen und alle paar Stunden auf."
        }
        val p = prefs(context)
        // A stored hint takes priority over every other status.
        p.getString("hinweis", null)?.let { return it }
        // Zero means no successful fetch since switching on, because raeumeAb removes "geholt".
        val geholt = prefs(context).getLong("geholt", 0)
        if (geholt == 0L) return "Eingeschaltet. Der Plan wird geholt, sobald das Handy Netz hat."
        val bestaetigt = Plan.bestaetigt(offen(context))
        val plan = plan(context).filterNot { it.schluessel in bestaetigt }
        // "EE" gives the abbreviated German weekday, so times read like weekday plus 24-hour
        // clock.
        val format = DateTimeFormatter.ofPattern("EE HH:mm", Locale.GERMAN)
        val zone = ZoneId.systemDefault()
        // Uses the same filter as melde, so the shown time matches the alarm set there.
        val naechsterUm = Plan.naechster(plan, System.currentTimeMillis(), gemeldet(context))
        val naechster = naechsterUm
            ?.let { "Nächste Erinnerung: ${Instant.ofEpochMilli(it).atZone(zone).format(format)}" }
            ?: "Keine Erinnerung in den nächsten 48 Stunden"
        val offen = offen(context).length()
        val vorgemerkt = if (offen > 0) " · $offen Bestätigung(en) noch nicht gesendet" else ""
        // Shape of the result: next reminder, then plan time, then the count of unsent
        // confirmations, joined by " · ".
        return "$naechster · Plan von ${Instant.ofEpochMilli(geholt).atZone(zone).format(format)}$vorgemerkt"
    }

    // ── Wecker ────────────────────────────────────────────────────────────────

    private fun ausloeser(context: Context) = PendingIntent.getBroadcast(
        context,
        WECKER_NUMMER,
        Intent(context, ErinnerungEmpfaenger::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** Ein einziger Wecker auf den nächsten Zeitpunkt; ohne Zeitpunkt wird er gelöscht. */
    private fun stelleWecker(context: Context, um: Long?) {
        val alarm = context.getSystemService(AlarmManager::class.java)
        // Cancelling works because ausloeser rebuilds an equal PendingIntent with the same request
        // code and target.
        if (um == null) {
            alarm.cancel(ausloeser(context))
            return
        }
        // Ohne Erlaubnis für genaue Wecker bleibt nur der ungefähre.
        if (alarm.canScheduleExactAlarms()) {
            // Exact and allowed while idle, so the reminder also fires in Doze.
            alarm.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                um,
                ausloeser(context),
            )
        } else {
            // The inexact variant may be delayed by the system.
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, um, ausloeser(context))
        }
    }

    /**
     * Uses the reminder minute modulo one million, offset by 1000; e.g. um = 120_000 is minute 2,
     * giving id 1002. Two times in the same minute share an id.
     */
    private fun nummer(um: Long) = 1000 + ((um / 60_000) % 1_000_000).toInt()

    /**
     * Returns without showing anything when notifications are not permitted; melde still adds the
     * keys to gemeldet, while the time is not added to gezeigt.
     */
    private fun zeige(context: Context, termin: Termin) {
        // Ohne Erlaubnis für Mitteilungen wird nichts gezeigt.
        if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating an existing channel again only updates its name and description, so this can
        // run before every notification.
        manager.createNotificationChannel(
            NotificationChannel(
                KANAL,
                "Medikamente",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = "Erinnerung zur Einnahmezeit" },
        )
        // Serves as notification id and as request code for both PendingIntents, so each reminder
        // time gets its own intents with its own EXTRA_UM.
        val nummer = nummer(termin.um)
        val zone = ZoneId.systemDefault()
        val titel = Plan.titel(termin, zone)
        val zeilen = Plan.zeilen(termin)

        // Auf dem Sperrbildschirm nur Titel und Hinweis, ohne die Medikamente.
        val verborgen = NotificationCompat.Builder(context, KANAL)
            .setSmallIcon (R.drawable.ic_mitteilung)
            .setContentTitle(titel)
            .setContentText("Einnahme fällig")
            .build()

        // Full version with one line per medication; the short text joins the lines with commas,
        // the expanded style with line breaks.
        val vollstaendig = NotificationCompat.Builder(context, KANAL)
            .setSmallIcon(R.drawable.ic_mitteilung)
            .setContentTitle(titel)
            .setContentText(zeilen.joinToString(", "))
            .setStyle(NotificationCompat.BigTextStyle().bigText(zeilen.joinToString("\n")))
            // Zur Zeit der Einnahme und mit hoher Priorität.
            .setWhen(termin.um)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(verborgen)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    nummer,
                    MainActivity.oeffne(context, Reiter.MEDIKAMENTE),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            // "Genommen" meldet den Zeitpunkt an den Empfänger.
            .addAction(
                0,
                "Genommen",
                PendingIntent.getBroadcast(
                    context,
                    nummer,
                    Intent(context, ErinnerungEmpfaenger::class.java)
                        .setAction(AKTION_GENOMMEN)
                        .putExtra(EXTRA_UM, termin.um),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .setAutoCancel(true)
            .build()
        // Posting the same id again replaces the earlier notification for that time.
        manager.notify(nummer, vollstaendig)
        // Remembered so entferneErledigte and raeumeAb can cancel it later.
        prefs(context).edit().putStringSet("gezeigt", gezeigt(context) + termin.um.toString()).apply()
    }

    /**
     * Nimmt Mitteilungen zurück, deren Zeitpunkt der neue Plan nicht mehr kennt,
     * und merkt sich nur noch die übrigen.
     */
    private fun entferneErledigte(context: Context, plan: List<Einnahme>) {
        // Reminder times of the new plan as strings, the form in which gezeigt stores them.
        val faellig = plan.map { it.um.toString() }.toSet()
        val manager = context.getSystemService(NotificationManager::class.java)
        // The filter also cancels as it goes, e.g. gezeigt {A, B} with only A in the plan cancels
        // B and keeps {A}; entries that are not numbers are dropped without cancelling.
        val behalten = gezeigt(context).filter { zeitpunkt ->
            if (zeitpunkt !in faellig) zeitpunkt.toLongOrNull()?.let { manager.cancel(nummer(it)) }
            zeitpunkt in faellig
        }.toSet()
        prefs(context).edit().putStringSet("gezeigt", behalten).apply()
    }

    /** Alles abbauen: Aufträge, Wecker, Mitteilungen und alle gemerkten Daten. */
    @Synchronized
    fun raeumeAb(context: Context) {
        // Both job names are cancelled, so neither refresh nor send runs again.
        WorkManager.getInstance(context).cancelUniqueWork(AUFTRAG_PLAN)
        WorkManager.getInstance(context).cancelUniqueWork(AUFTRAG_SENDEN)
        stelleWecker(context, null)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Notifications are cancelled before the preferences are cleared, because their ids come
        // from "gezeigt".
        gezeigt(context).forEach { zeitpunkt ->
            zeitpunkt.toLongOrNull()?.let { manager.cancel(nummer(it)) }
        }
        // "an" is kept; schalte has already set it.
        prefs(context).edit()
            .remove("plan")
            .remove("gemeldet")
            .remove("gezeigt")
            .remove("offen")
            .remove("geholt")
            .remove("hinweis")
            .apply()
    }

    // ── Reine Rechnungen, ohne Context ────────────────────────────────────────
    // Plan lesen, Fälligkeit bestimmen und offene Bestätigungen verwalten.
    object Plan {

        /** Ganztägige Einnahmen werden so viel später als ihr dueAt erinnert. */
        const val GANZTAEGIG_NACH_MS = 9 * 60 * 60_000L

        /** So lange nach Einnahmezeit wird ein Medikament noch gemeldet. */
        const val NACHHOLEN_MS = 3 * 60 * 60_000L

        /**
         * Only used for the notification title.
         */
        private val UHRZEIT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("HH:mm", Locale.GERMAN)

        /**
         * Skips entries that are not objects, whose dueAt Instant.parse rejects (it needs an
         * ISO-8601 instant with offset, e.g. a trailing Z), or whose medicationId is blank.
         */
        fun lies(liste: JSONArray): List<Einnahme> {
            val gelesen = (0 until liste.length()).mapNotNull { i ->
                val objekt = liste.optJSONObject(i) ?: return@mapNotNull null
                val faelligAm = runCatching {
                    Instant.parse(objekt.optString("dueAt")).toEpochMilli()
                }.getOrNull() ?: return@mapNotNull null
                val medikament = objekt.optString("medicationId").ifBlank { return@mapNotNull null }
                // An all-day dose at midnight UTC is reminded at 09:00 UTC. JSON null strength or
                // dose becomes "", and a dose value of 2.50 with unit mg becomes "2,5 mg".
                Einnahme(
                    medikament = medikament,
                    dueAt = objekt.optString("dueAt"),
                    um = faelligAm + if (objekt.optBoolean("allDay")) GANZTAEGIG_NACH_MS else 0L,
                    name = objekt.optString("medicationName"),
                    staerke = if (objekt.isNull("strength")) "" else objekt.optString("strength"),
                    dosis = if (objekt.isNull("dose")) ""
                    else dosis(objekt.get("dose").toString(), if (objekt.isNull("doseUnit")) "" else objekt.optString("doseUnit")),
                )
            }
            // Sorted by time, then name, so notification lines have a stable order.
            return gelesen.sortedWith(compareBy({ it.um }, { it.name }))
        }

        /** Menge ohne überflüssige Nullen und mit Komma, dahinter die Einheit. */
        fun dosis(menge: String, einheit: String): String {
            // E.g. "2.50" becomes "2,5" and "10.0" becomes "10"; text that is not a number, such
            // as "1/2", stays as given.
            val schoen = runCatching { BigDecimal(menge).stripTrailingZeros().toPlainString().replace('.', ',') }
                .getOrDefault(menge)
            // trim removes the trailing space when the unit is empty.
            return "$schoen $einheit".trim()
        }

        /** Der früheste künftige Zeitpunkt, der noch nicht gemeldet wurde. */
        fun naechster(
            einnahmen: List<Einnahme>,
            jetzt: Long,
            gemeldet: Set<String>,
        ): Long? = einnahmen
            .filter { it.um > jetzt && it.schluessel !in gemeldet }
            .minOfOrNull { it.um }

        /**
         * Window is (jetzt − 3 h, jetzt]: at 12:00, doses at 08:30 and 12:01 are left out and
         * 09:30 and 12:00 are due. Doses sharing a time form one Termin, in ascending order.
         */
        fun faellig(
            einnahmen: List<Einnahme>,
            jetzt: Long,
            gemeldet: Set<String>,
        ): List<Termin> = einnahmen
            .filter { it.um <= jetzt && it.um > jetzt - NACHHOLEN_MS && it.schluessel !in gemeldet }
            .groupBy { it.um }
            .map { (um, einnahmen) -> Termin(um, einnahmen) }
            .sortedBy { it.um }

        /** Behält nur, was der neue Plan noch kennt. */
        fun behalte(gemeldet: Set<String>, einnahmen: List<Einnahme>): Set<String> {
            val kennt = einnahmen.map { it.schluessel }.toSet()
            // Keys of doses that left the plan are forgotten, so the set stays bounded.
            return gemeldet.filter { it in kennt }.toSet()
        }

        /** Die Überschrift: der Zeitpunkt der Einnahme. */
        fun titel(termin: Termin, zone: ZoneId): String =
            "Medikamente ${Instant.ofEpochMilli(termin.um).atZone(zone).format(UHRZEIT)}"

        /** Eine Zeile je Medikament: Name und Stärke, dahinter die Dosis. */
        fun zeilen(termin: Termin) = termin.einnahmen.map { e ->
            listOf(
                listOf(e.name, e.staerke).filter { it.isNotBlank() }.joinToString(" "),
                e.dosis,
            ).filter { it.isNotBlank() }.joinToString(" · ")
        }

        /**
         * Ersetzt einen offenen Eintrag für dasselbe Medikament und dieselbe
         * Fälligkeit, statt einen zweiten anzuhängen.
         */
        fun mitBestaetigung(offen: JSONArray, einnahme: Einnahme, genommenUm: Instant): JSONArray {
            val angepasst = JSONArray()
            for (i in 0 until offen.length()) {
                val alt = offen.getJSONObject(i)
                // Plain string comparison, matching the key format of Einnahme.schluessel.
                if (alt.optString("medicationId") != einnahme.medikament ||
                    alt.optString("dueAt") != einnahme.dueAt
                ) angepasst.put(alt)
            }
            // takenAt is Instant.toString, an ISO-8601 UTC instant.
            return angepasst.put(
                JSONObject()
                    .put("medicationId", einnahme.medikament)
                    .put("dueAt", einnahme.dueAt)
                    .put("status", "TAKEN")
                    .put("takenAt", genommenUm.toString()),
            )
        }

        /**
         * Entfernt genau den gesendeten Eintrag: gleich in Medikament,
         * Fälligkeit und Einnahmezeit.
         */
        fun ohne(offen: JSONArray, gesendet: JSONObject): JSONArray {
            val verbleibend = JSONArray()
            for (i in 0 until offen.length()) {
                val eintrag = offen.getJSONObject(i)
                // A re-confirmation with a different takenAt does not match, so it survives the
                // removal of the older entry.
                val gleich = listOf("medicationId", "dueAt", "takenAt")
                    .all { eintrag.optString(it) == gesendet.optString(it) }
                if (!gleich) verbleibend.put(eintrag)
            }
            return verbleibend
        }

        /** Die Schlüssel aller offenen Bestätigungen. */
        fun bestaetigt(offen: JSONArray): Set<String> =
            (0 until offen.length())
                .map { offen.getJSONObject(it) }
                .map { it.optString("medicationId") + "@" + it.optString("dueAt") }
                .toSet()
    }
}
