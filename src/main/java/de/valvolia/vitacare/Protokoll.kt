/*
 * Keeps a local log of sync attempts and Android-reported process exits as one JSON array in
 * private shared preferences, and uploads the part not yet sent. lauf and uebernimmAusstiege build
 * entries and pass them to fuegeHinzu, which merges them through Liste.fuegeHinzu, so expiry, time
 * order and the size cap are applied on every write. sende takes up to 200 open entries under the
 * lock and sends them outside it. It then re-reads the list and flags the matching entries as
 * sent, so entries added during the upload survive. Every access to the entry list goes through
 * the shared lock object, while the exit marker is read and written without it.
 */
package de.valvolia.vitacare

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.usage.UsageStatsManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import android.util.Log
import androidx.work.WorkManager
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Das Protokoll der Synchronisation.
 *
 * Es gibt zwei Sorten Einträge:
 *  - RUN: ein Abgleich-Versuch samt Ergebnis.
 *  - EXIT: ein App-Prozess, den Android beendet hat (Speichermangel, Absturz, Aktualisierung …).
 *
 * Die Einträge bleiben lokal gespeichert und werden beim Senden übertragen. Sie werden nach
 * dem Senden nicht gelöscht, sondern als "gesendet" markiert und verfallen später.
 *
 * Gespeichert wird eine JSON-Liste der Einträge und ein Merker für die Ausstiege.
 */
object Protokoll {

    /**
     * These trigger codes are stored in the "trigger" field of RUN entries and mapped back to
     * display text by anlassText.
     */
    const val KNOPF = "BUTTON"
    const val WECKER = "ALARM"
    const val REGELMAESSIG = "PERIODIC"
    const val BLUETOOTH = "BLUETOOTH_ON"
    const val GEKOPPELT = "PAIRED"
    const val ANWESENHEIT = "PRESENCE"

    private const val DATEI = "vitacare-protokoll"
    private const val LISTE = "eintraege"
    private const val AUSSTIEG_BIS = "ausstieg.bis"
    /**
     * Guards every read-modify-write of the entry list so that concurrent writers cannot overwrite
     * each other's additions.
     */
    private val sperre = Any()

    /** Meldet einen fertigen Abgleich-Versuch. */
    fun lauf(
        context: Context,
        anlass: String,
        beginn: Long,
        ergebnis: String,
        detail: String?,
        versuch: Int,
    ) {
        // occurredAt is the start time, and durationMs runs from then until now, clamped at 0 if
        // the clock went backwards; for example, start 10000 and now 12500 give 2500. The detail
        // is cut to 500 characters and left out entirely when null.
        val eintrag = JSONObject()
            .put("kind", "RUN")
            .put("occurredAt", Instant.ofEpochMilli(beginn).toString())
            .put("trigger", anlass)
            .put("outcome", ergebnis)
            .put("durationMs", (System.currentTimeMillis() - beginn).coerceAtLeast(0L))
            .put("attempt", versuch)
            .put("phone", handy(context))
            .apply { detail?.let { put("detail", it.take(500)) } }
        fuegeHinzu(context, listOf(eintrag))
    }

    /**
     * Holt Ausstiege nach, die seit dem zuletzt übernommenen passiert sind.
     */
    fun uebernimmAusstiege(context: Context) {
        // The marker is the timestamp of the newest exit already logged. On the first run it is 0,
        // so every reported exit is taken.
        val speicher = context.getSharedPreferences(DATEI, Context.MODE_PRIVATE)
        val zuletzt = speicher.getLong(AUSSTIEG_BIS, 0L)
        // Any exception or error from the system query ends the method without logging anything.
        // Only the 20 most recent exits are requested, so older ones beyond that are never picked
        // up.
        val neue = runCatching {
            context.getSystemService(ActivityManager::class.java)
                .getHistoricalProcessExitReasons(null, 0, 20)
        }.getOrElse { return }
            .filter { it.timestamp > zuletzt }
            .sortedBy { it.timestamp }
        // Sorting oldest first makes neue.last() the newest exit, and that exit becomes the new
        // marker.
        if (neue.isEmpty()) return

        // The detail joins a non-blank description and the importance with " · " and is capped at
        // 500 characters. EXIT entries carry no trigger, duration or phone state.
        val eintraege = neue.map { info ->
            val detail = listOfNotNull(
                info.description?.takeIf { it.isNotBlank() },
                "Wichtigkeit ${info.importance}",
            ).joinToString(" · ").take(500)
            JSONObject()
                .put("kind", "EXIT")
                .put("occurredAt", Instant.ofEpochMilli(info.timestamp).toString())
                .put("outcome", ausstiegsGrund(info.reason))
                .put("detail", detail)
        }
        // The marker moves only when something new was found. The filter is strictly greater than
        // the marker, so the next call skips this newest exit.
        fuegeHinzu(context, eintraege)
        // Gemerkt wird die Zeit des letzten übernommenen Eintrags.
        speicher.edit().putLong(AUSSTIEG_BIS, neue.last().timestamp).apply()
    }

    /**
     * Falls back to an empty list when the stored text does not parse, and writes back the result
     * of Liste.fuegeHinzu, which also drops expired entries and caps the length. apply() writes to
     * disk later, but the in-memory preferences change at once, so the next reader inside the lock
     * sees the new list.
     */
    private fun fuegeHinzu(context: Context, eintraege: List<JSONObject>) = synchronized(sperre) {
        val speicher = context.getSharedPreferences(DATEI, Context.MODE_PRIVATE)
        val liste = runCatching { JSONArray(speicher.getString(LISTE, "[]")) }.getOrDefault(JSONArray())
        speicher.edit().putString(LISTE, Liste.fuegeHinzu(liste, eintraege, System.currentTimeMillis()).toString()).apply()
    }

    /** Die letzten Einträge, neueste zuerst. */
    fun letzte(context: Context, anzahl: Int): List<JSONObject> = synchronized(sperre) {
        // The list is kept oldest first, so walking down from the end yields newest first; for
        // example, length 5 and anzahl 3 give indices 4, 3 and 2. An anzahl larger than the list
        // returns everything, and an anzahl of 0 or less gives an empty range.
        val liste = context.getSharedPreferences(DATEI, Context.MODE_PRIVATE)
            .getString(LISTE, "[]")
            .let { runCatching { JSONArray(it) }.getOrDefault(JSONArray()) }
        (liste.length() - 1 downTo maxOf(0, liste.length() - anzahl)).map { liste.getJSONObject(it) }
    }

    /** Wann zuletzt ein Abgleich versucht wurde, oder null, wenn keiner protokolliert ist. */
    fun letzterLauf(context: Context): Long? = synchronized(sperre) {
        // Walks from newest to oldest, skips EXIT entries and returns the start time of the first
        // RUN entry. It returns null once all RUN entries have expired or been pushed out by the
        // 300-entry cap.
        val liste = context.getSharedPreferences(DATEI, Context.MODE_PRIVATE)
            .getString(LISTE, "[]")
            .let { runCatching { JSONArray(it) }.getOrDefault(JSONArray()) }
        (liste.length() - 1 downTo 0)
            .map { liste.getJSONObject(it) }
            .firstOrNull { it.getString("kind") == "RUN" }
            ?.let { Instant.parse(it.getString("occurredAt")).toEpochMilli() }
    }

    /**
     * Überträgt, was offen ist, und markiert es danach als gesendet – ohne Zugang passiert nichts.
     */
    fun sende(context: Context) {
        // Without a key from Speicher.schluessel nothing is read or sent, and the entries stay
        // open.
        if (Speicher.schluessel(context) == null) return
        val offene = synchronized(sperre) {
            val speicher = context.getSharedPreferences(DATEI, Context.MODE_PRIVATE)
            // At most 200 open entries go out per call, and the rest follow on later calls. The
            // copies carry no "sent" field.
            Liste.offene(JSONArray(speicher.getString(LISTE, "[]")), VitacareApi.PROTOKOLL_HOECHSTENS)
        }
        if (offene.isEmpty()) return
        try {
            // The upload runs outside the lock, so logging is not blocked while the request waits.
            VitacareApi.sendeProtokoll(context, offene)
            synchronized(sperre) {
                val speicher = context.getSharedPreferences(DATEI, Context.MODE_PRIVATE)
                // The list is read again instead of reusing the earlier copy, because entries may
                // have been added or dropped during the upload. Matching goes by kind and
                // occurredAt, so shifted indices do not matter.
                val liste = JSONArray(speicher.getString(LISTE, "[]"))
                val neu = Liste.markiereGesendet(liste, offene)
                speicher.edit().putString(LISTE, neu.toString()).apply()
            }
        } catch (e: Exception) {
            // Die Einträge bleiben offen und gehen beim nächsten Mal mit.
            Log.i("Vitacare", "Protokoll nicht gesendet: ${e.message}")
            // Any exception from sending or marking ends up here. Nothing gets flagged, so the
            // next call offers the same entries again.
            return
        }
    }

    /** Zustand des Handys; Felder, die sich nicht ermitteln lassen, fehlen. */
    private fun handy(context: Context): JSONObject {
        // belegen runs each lookup and adds the key only when the lookup returns non-null without
        // throwing, so one failing service does not cost the other fields.
        val json = JSONObject()
        val energie = context.getSystemService(PowerManager::class.java)
        val akkuwaechter = context.getSystemService(BatteryManager::class.java)
        fun belegen(schluessel: String, wert: () -> Any?) {
            runCatching { wert() }.getOrNull()?.let { json.put(schluessel, it) }
        }
        belegen("bluetoothOn") { context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled }
        belegen("powerSave") { energie.isPowerSaveMode }
        belegen("batteryOptimizationExempt") { energie.isIgnoringBatteryOptimizations(context.packageName) }
        belegen("backgroundRestricted") {
            context.getSystemService(ActivityManager::class.java).isBackgroundRestricted
        }
        belegen("standbyBucket") {
            context.getSystemService(UsageStatsManager::class.java).appStandbyBucket
        }
        belegen("battery") {
            // A reading outside 0..100 becomes null, and the field is left out.
            akkuwaechter.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).takeIf { it in 0..100 }
        }
        belegen("charging") { akkuwaechter.isCharging }
        belegen("network") { context.netz() }
        belegen("nextRunAt") { context.naechsterLauf()?.let { Instant.ofEpochMilli(it).toString() } }
        belegen("syncIntervalMinutes") { Speicher.takt(context) }
        return json
    }

    /**
     * Checks Wi-Fi before cellular, so a network offering both counts as WIFI. No active network
     * gives NONE.
     */
    private fun Context.netz(): String {
        val cm = getSystemService(ConnectivityManager::class.java)
        val faehig = cm.getNetworkCapabilities(cm.activeNetwork)
        return when {
            faehig == null -> "NONE"
            faehig.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            faehig.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            else -> "OTHER"
        }
    }

    /**
     * A due time from Wecker.faellig takes precedence over the WorkManager schedule.
     */
    private fun Context.naechsterLauf(): Long? {
        // Zuerst der Wecker, sonst der nächste stündliche Abgleich im WorkManager.
        Wecker.faellig(this)?.let { return it }
        // Blocks for up to 5 seconds. A timeout throws, and belegen then omits nextRunAt. A next
        // time of Long.MAX_VALUE is treated as no time and gives null.
        return WorkManager.getInstance(this)
            .getWorkInfosForUniqueWork(Planung.REGELMAESSIG)
            .get(5, TimeUnit.SECONDS)
            .firstOrNull { !it.state.isFinished }
            ?.nextScheduleTimeMillis
            ?.takeIf { it != Long.MAX_VALUE }
    }

    /**
     * Maps the exit reason codes to stable names stored in "outcome", and any unlisted code
     * becomes UNKNOWN. ausstiegText turns these names into display text.
     */
    private fun ausstiegsGrund(grund: Int): String = when (grund) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        else -> "UNKNOWN"
    }

    /** Übersetzt den Abgleich-Ausgang in einen festen Code für den Server und das Protokoll-Fenster. */
    fun ergebnis(ausgang: Abgleich.Ausgang, standText: String?, standErfolg: Boolean?, bluetoothAn: Boolean) =
        when (ausgang) {
            // A null standErfolg also counts as OK; only an explicit false gives SERVER_REJECTED.
            // For NICHT_EINGERICHTET, the status text must match exactly to yield NO_PERMISSION.
            Abgleich.Ausgang.ERLEDIGT -> if (standErfolg == false) "SERVER_REJECTED" else "OK"
            Abgleich.Ausgang.NICHT_EINGERICHTET ->
                if (standText == Abgleich.OHNE_ERLAUBNIS) "NO_PERMISSION" else "NOT_SET_UP"
            // The Bluetooth state passed in decides between BLUETOOTH_OFF and DEVICE_UNREACHABLE.
            Abgleich.Ausgang.NICHT_ERREICHBAR -> if (!bluetoothAn) "BLUETOOTH_OFF" else "DEVICE_UNREACHABLE"
            Abgleich.Ausgang.NOCHMAL -> "NETWORK_OR_SERVER"
            Abgleich.Ausgang.ABGEMELDET -> "LOGGED_OUT"
        }

    /**
     * Was die Codes oben bedeuten – für die Einträge im Protokoll-Fenster. Unbekannte Codes
     * bleiben so stehen.
     */
    fun text(code: String): String = when (code) {
        "OK" -> "abgeglichen"
        "SERVER_REJECTED" -> "von Vitacare abgelehnt"
        "NO_PERMISSION" -> "Bluetooth-Erlaubnis fehlt"
        "NOT_SET_UP" -> "nicht eingerichtet"
        "LOGGED_OUT" -> "abgemeldet"
        "BLUETOOTH_OFF" -> "Bluetooth war aus"
        "DEVICE_UNREACHABLE" -> "Gerät nicht erreichbar"
        "NETWORK_OR_SERVER" -> "keine Verbindung zu Vitacare"
        "STOPPED" -> "von Android abgebrochen"
        "ERROR" -> "Fehler in der App"
        else -> code
    }

    /** Ein Ausstieg, wie er in der Liste erscheint. */
    fun ausstiegText(code: String): String = when (code) {
        "USER_REQUESTED" -> "App beendet (vom Nutzer oder der Akkuverwaltung)"
        "CRASH", "CRASH_NATIVE" -> "App abgestürzt"
        "LOW_MEMORY" -> "App wegen Speichermangel beendet"
        "ANR" -> "App reagierte nicht"
        "EXCESSIVE_RESOURCE_USAGE" -> "App wegen hohen Verbrauchs beendet"
        "PACKAGE_UPDATED" -> "App aktualisiert"
        "USER_STOPPED" -> "App gestoppt"
        "FREEZER" -> "App vom System eingefroren und beendet"
        else -> "App-Prozess beendet ($code)"
    }

    /** Der Anlass, wie er in der Liste erscheint. */
    fun anlassText(code: String?): String = when (code) {
        // A null or unknown trigger gives an empty string.
        BLUETOOTH -> "Bluetooth an"
        GEKOPPELT -> "nach dem Koppeln"
        ANWESENHEIT -> "Gerät in Reichweite"
        WECKER -> "regelmäßig"
        REGELMAESSIG -> "Wächter"
        KNOPF -> "„Jetzt übertragen“"
        else -> ""
    }

    /**
     * Die reinen Regeln der Eintragsliste – ohne Android.
     */
    object Liste {
        /** Ab dieser Zahl werden die ältesten Einträge abgeworfen. */
        const val HOECHSTENS = 300

        /** Ein Eintrag, der nie gesendet werden konnte, verfällt nach dieser Zeit. */
        private const val OFFEN_TAGE = 30L

        /** Ein schon gesendeter Eintrag verfällt nach dieser Zeit. */
        private const val GESENDET_TAGE = 3L

        /**
         * Appends the new entries, then drops each entry whose age reaches its limit: 3 days if
         * flagged sent, otherwise 30 days. For example, a sent entry 4 days old goes, while an
         * open one of the same age stays. An entry dated in the future has a negative age and is
         * kept.
         */
        fun fuegeHinzu(liste: JSONArray, neue: List<JSONObject>, jetzt: Long): JSONArray {
            val eintraege = (0 until liste.length()).map { liste.getJSONObject(it) } + neue
            val tag = TimeUnit.DAYS.toMillis(1)
            val behalten = eintraege.filter { eintrag ->
                val alter = jetzt - Instant.parse(eintrag.getString("occurredAt")).toEpochMilli()
                alter < if (eintrag.optBoolean("sent")) GESENDET_TAGE * tag else OFFEN_TAGE * tag
            }
            // The survivors are sorted by occurredAt and only the newest 300 are kept, which is
            // why readers can rely on oldest-first order. The sort is stable, so entries with
            // equal times keep their insertion order.
            return JSONArray(
                behalten.sortedBy { Instant.parse(it.getString("occurredAt")) }.takeLast(HOECHSTENS),
            )
        }

        /**
         * Die noch nicht gesendeten Einträge, höchstens [hoechstens] Stück, als Kopien ohne
         * das Feld "sent".
         */
        fun offene(liste: JSONArray, hoechstens: Int): List<JSONObject> =
            (0 until liste.length())
                .map { liste.getJSONObject(it) }
                .filter { !it.optBoolean("sent") }
                .take(hoechstens)
                .map { JSONObject(it.toString()).apply { remove("sent") } }

        /** Markiert die gesendeten Einträge, erkannt an Art und Zeitpunkt. */
        fun markiereGesendet(liste: JSONArray, gesendet: List<JSONObject>): JSONArray {
            // Every stored entry that shares kind and occurredAt with a sent one is flagged, even
            // one that was not itself in the upload. The array is changed in place and also
            // returned.
            val erledigt = gesendet.map { it.getString("kind") + it.getString("occurredAt") }.toSet()
            for (i in 0 until liste.length()) {
                val eintrag = liste.getJSONObject(i)
                if (eintrag.getString("kind") + eintrag.getString("occurredAt") in erledigt) {
                    eintrag.put("sent", true)
                }
            }
            return liste
        }
    }
}
