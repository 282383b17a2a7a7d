/*
 * Runs one synchronisation pass between the oximeter and Vitacare and records how it went. laufe
 * lets only one pass run at a time, moves the work onto the IO dispatcher and skips automatic
 * triggers that come too soon after the previous run. Otherwise it calls ablauf. ablauf connects
 * to the device, uploads the recordings Vitacare does not yet list, sets the device clock,
 * measures live for a short time and checks for lost recordings. Each outcome is stored as a
 * status text in Speicher. laufe reads that status back only if it was stored during the current
 * pass, and then writes it to the Protokoll.
 */
package de.valvolia.vitacare

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Gleicht das Oximeter mit Vitacare ab: lädt neue Aufzeichnungen hoch, misst
 * kurz live mit und merkt sich das Ergebnis für den Startbildschirm.
 */
object Abgleich {

  private const val TAG = "Vitacare"

  /**
   * A second call to laufe suspends here until the running pass has finished and written its
   * Protokoll entry.
   */
  private val sperre = kotlinx.coroutines.sync.Mutex()

  /** Die Anlässe, die ohne Zutun des Nutzers einen Abgleich starten. */
  internal val AUTOMATISCH = setOf(Protokoll.WECKER, Protokoll.REGELMAESSIG, Protokoll.ANWESENHEIT)

  /**
   * Wie viel Abstand zum jüngsten Lauf nötig ist, bevor ein automatischer
   * Anlass erneut abgleicht: der halbe Takt, höchstens fünf Minuten.
   */
  fun mindestabstandMs(taktMs: Long): Long = minOf(300_000L, taktMs / 2)

  /**
   * Example: a 15-minute interval gives 450 000 ms, capped at 300 000 ms, so a run two minutes ago
   * (120 000 ms) counts as recent. A missing previous run, or a negative difference from a clock
   * set back, yields false.
   */
  fun kuerzlichGelaufen(context: Context, jetzt: Long = System.currentTimeMillis()): Boolean {
    val abstand = mindestabstandMs(Wecker.taktMs(context))
    val letzter = Protokoll.letzterLauf(context) ?: return false
    return jetzt - letzter in 0 until abstand
  }

  /**
   * Führt einen Abgleich aus, immer nur einen zugleich, und trägt den Lauf ins
   * Protokoll ein. [stopGrund] liefert bei einem Abbruch den Grund dafür.
   */
  suspend fun laufe(
    context: Context,
    anlass: String,
    versuch: Int = 0,
    stopGrund: () -> Int? = { null },
  ): Ausgang = sperre.withLock {
    withContext(Dispatchers.IO) {
      // This start time does two jobs. It is the time of the Protokoll entry, and it is the cutoff
      // for accepting a stored status as belonging to this pass.
      val beginn = System.currentTimeMillis()

      // Automatische Anlässe überspringen, wenn gerade erst abgeglichen wurde.
      if (anlass in AUTOMATISCH && versuch == 0 &&
        kuerzlichGelaufen(context, beginn)
      ) {
        Log.i(TAG, "Abgleich ($anlass) übersprungen: lief gerade erst")
        return@withContext Ausgang.ERLEDIGT
      }

      // CancellationException is itself an Exception, so its handler must come before the general
      // one. The cancellation is logged as STOPPED and rethrown so that the coroutine really ends.
      // Any other exception is reported as NOCHMAL.
      val ausgang = try {
        ablauf(context)
      } catch (e: kotlinx.coroutines.CancellationException) {
        // Der Abbruch wird protokolliert und weitergereicht.
        Protokoll.lauf(
          context, anlass, beginn, "STOPPED",
          stopGrund()?.let { "stopReason $it" },
          versuch,
        )
        throw e
      } catch (e: Exception) {
        Log.w(TAG, "Abgleich gescheitert", e)
        Speicher.merkeStand(context, "Fehler in der App: ${e.message ?: e.javaClass.simpleName}", false)
        Protokoll.lauf(context, anlass, beginn, "ERROR", e.toString(), versuch)
        return@withContext Ausgang.NOCHMAL
      }

      // Nur ein Stand, der in diesem Lauf gemerkt wurde, zählt.
      val stand = Speicher.stand(context)?.takeIf { it.zeit >= beginn }

      // Bluetooth-Zustand am Ende des Laufs; lässt er sich nicht lesen, gilt er als aus.
      val btAn = runCatching {
        val manager = context.getSystemService(BluetoothManager::class.java)
        manager?.adapter?.isEnabled == true
      }.getOrDefault(false)

      // The Protokoll state combines the outcome, the status of this pass and whether Bluetooth
      // was on when the pass ended.
      val zustand = Protokoll.ergebnis(ausgang, stand?.text, stand?.erfolg, btAn)
      // Mehrzeilige Meldungen passen als eine Zeile ins Protokoll.
      val meldung = stand?.text?.replace("\n", " · ")
      Protokoll.lauf(context, anlass, beginn, zustand, meldung, versuch)
      Protokoll.uebernimmAusstiege(context)
      Protokoll.sende(context)
      // A failure while refreshing the reminders is only logged and does not change the returned
      // outcome.
      runCatching {
        if (ausgang == Ausgang.NOCHMAL) Einnahmen.melde(context)
        else Einnahmen.aktualisiere(context)
      }.onFailure { Log.w(TAG, "Einnahme-Erinnerungen nicht aufgefrischt", it) }
      ausgang
    }
  }

  /**
   * Checks run in a fixed order: stored key, stored device, Bluetooth permission, connection. The
   * first check that fails ends the pass before any network traffic.
   */
  internal suspend fun ablauf(context: Context): Ausgang {
    if (Speicher.schluessel(context) == null) return Ausgang.NICHT_EINGERICHTET
    val geraet = Speicher.geraet(context) ?: return Ausgang.NICHT_EINGERICHTET

    // Ohne Bluetooth-Erlaubnis ist keine Verbindung zum Gerät möglich.
    if (context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
      != PackageManager.PERMISSION_GRANTED
    ) {
      Speicher.merkeStand(context, OHNE_ERLAUBNIS, false)
      return Ausgang.NICHT_EINGERICHTET
    }

    val gefunden = try {
      Oximeter.verbinde(context, geraet.adresse)
    } catch (fehler: Oximeter.Fehler) {
      Log.i(TAG, "Gerät nicht erreichbar: ${fehler.message}")
      // Ohne Verbindung bleibt der zuletzt bekannte Akkustand stehen.
      val letzterAkku = Speicher.stand(context)?.akku
      Speicher.merkeStand(
        context, "Gerät nicht erreichbar: ${fehler.message}", false, letzterAkku,
      )
      return Ausgang.NICHT_ERREICHBAR
    }
    // use closes the connection on every path out of the block, including the caught and rethrown
    // exceptions.
    return gefunden.use { oximeter ->
      try {
        val info = oximeter.info()
        // Ohne Seriennummer lassen sich die Aufzeichnungen nicht zuordnen.
        val seriennummer = info.seriennummer
          ?: throw Oximeter.Fehler("Das Gerät meldet keine Seriennummer.")
        Speicher.merkeSeriennummer(context, seriennummer)
        // The offset is device time minus phone time in seconds. Example: device 12:01:30 and
        // phone 12:00:00 gives 90, which is positive when the device runs ahead.
        val abweichung = info.geraetezeit?.let {
          java.time.Duration.between(java.time.LocalDateTime.now(), it).seconds
        }
        // Ein fehlgeschlagener Statusbericht bricht den Abgleich nicht ab.
        runCatching {
          VitacareApi.meldeStatus(context, seriennummer, geraet.name, info.akku, abweichung)
        }.onFailure { Log.i(TAG, "Gerätestatus nicht gemeldet: ${it.message}") }

        val bekannt = VitacareApi.bekannteDateien(context, seriennummer)
        // Only files that Vitacare does not list for this serial number are read from the device.
        val neu = info.dateien.filterNot(bekannt::contains)
        val zone = ZoneId.systemDefault()
        val neueNaechte = mutableListOf<String>()
        // An exception during one upload ends the loop. Files already uploaded stay uploaded, and
        // the remaining ones are tried again on the next pass because Vitacare will not list them
        // yet.
        for (datei in neu) {
          val antwort = oximeter.datei(datei)
            .let { VitacareApi.hochladen(context, seriennummer, geraet.name, datei, zone.id, it) }
          // A file counts as a new night only when the server reports that it created a session.
          if (antwort.optBoolean("created")) {
            neueNaechte += beschreibe(antwort.getJSONObject("session"), zone)
          }
        }

        // Die Uhr erst nach dem Hochladen stellen.
        stelleUhrWennNoetig(oximeter, info.geraetezeit)

        // Fehler der Live-Messung sind nicht fatal, Fehler von Vitacare schon.
        val live = try {
          // VitacareApi.Fehler is rethrown so that the outer handler can react to 401 and 409, and
          // a cancellation so that laufe records STOPPED. All other failures only drop the live
          // line from the status.
          misseLive(context, oximeter, seriennummer, geraet.name)
        } catch (fehler: VitacareApi.Fehler) {
          throw fehler
        } catch (e: kotlinx.coroutines.CancellationException) {
          throw e
        } catch (e: Exception) {
          Log.i(TAG, "Live-Messung übersprungen: ${e.message}")
          null
        }

        val verloren = pruefeVerlorene(context, seriennummer, neueNaechte.isNotEmpty(), zone)

        // Example: with no new uploads and 4 files on the device, the status reads "Keine neuen
        // Aufzeichnungen (4 auf dem Gerät)".
        val ergebnis = when (neueNaechte.size) {
          0 -> "Keine neuen Aufzeichnungen (${info.dateien.size} auf dem Gerät)"
          1 -> "1 neue Messung übertragen"
          else -> "${neueNaechte.size} neue Messungen übertragen"
        }
        // The status may span several lines: the upload summary, the optional live line, and one
        // line per newly lost recording. laufe joins these lines with " · " for the Protokoll.
        val finaleMeldung = ergebnis +
          (live?.let { "\n$it" }.orEmpty()) +
          verloren.joinToString("") { "\nAufzeichnung fehlt: $it" }
        Speicher.merkeStand(context, finaleMeldung, true, info.akku)
        if (neueNaechte.isNotEmpty()) {
          // The nights are stored in the reverse of the order in which they were uploaded.
          Speicher.merkeNaechte(context, neueNaechte.reversed())
          Mitteilung.neueNaechte(context, neueNaechte)
        }
        Ausgang.ERLEDIGT
      } catch (fehler: VitacareApi.Fehler) {
        // 409 and 401 both end the pass without a retry. A 401 also signs the user out and posts a
        // notification.
        if (fehler.status == 409) {
          Speicher.merkeStand(context, fehler.message ?: "Gerät gehört einem anderen Konto", false)
          Ausgang.NICHT_EINGERICHTET
        } else if (fehler.status == 401) {
          Speicher.meldeAb(context)
          Speicher.merkeStand(context, "Im Browser abgemeldet – bitte neu anmelden", false)
          Mitteilung.abgemeldet(context)
          Ausgang.ABGEMELDET
        } else {
          // Server- und Ratenfehler sind einen neuen Versuch wert, andere nicht.
          Speicher.merkeStand(context, "Vitacare: ${fehler.message}", false)
          // Example: 503 or 429 gives NOCHMAL, while 404 gives ERLEDIGT with the error message
          // stored as the status.
          if (fehler.status >= 500 || fehler.status == 429) Ausgang.NOCHMAL
          else Ausgang.ERLEDIGT
        }
      } catch (fehler: Oximeter.Fehler) {
        Speicher.merkeStand(context, "Gerät: ${fehler.message}", false)
        Ausgang.NICHT_ERREICHBAR
      } catch (fehler: IOException) {
        Log.w(TAG, "Netzfehler", fehler)
        Speicher.merkeStand(context, "Keine Verbindung zu Vitacare", false)
        Ausgang.NOCHMAL
      }
    }
  }

  /**
   * Fragt die von Vitacare gemeldeten Lücken ab, merkt sie sich und gibt die
   * zurück, die seit der letzten Abfrage neu sind.
   *
   * Ohne [hochgeladen] wird nur abgefragt, wenn noch nie abgefragt wurde.
   */
  private fun pruefeVerlorene(
    context: Context,
    seriennummer: String,
    hochgeladen: Boolean,
    zone: ZoneId,
  ): List<String> {
    // A null value means the gaps have never been queried before. An empty list means they were
    // queried and none were found.
    val bekannt = Speicher.verlorene(context)
    if (!hochgeladen && bekannt != null) return emptyList()

    val antwort = runCatching { VitacareApi.verloreneAufzeichnungen(context, seriennummer) }
    antwort.exceptionOrNull()?.let { Log.i(TAG, "Verlorene Aufzeichnungen nicht abgefragt: ${it.message}") }
    // If the query fails, the stored gaps remain unchanged and nothing is reported as new.
    val luecken = antwort.getOrNull() ?: return emptyList()

    val jetzt = luecken.map { beschreibeLuecke(it, zone) }
    // Gaps are compared by their formatted text, so the time zone in use affects which gaps count
    // as already known.
    Speicher.merkeVerlorene(context, jetzt)

    // Bei der ersten Abfrage gilt nichts als neu.
    return if (bekannt == null) emptyList() else jetzt.filterNot { it in bekannt }
  }

  /**
   * Example: 02:10 to 03:40 on the same day gives the start date, "02:10–03:40". A gap that
   * crosses midnight repeats the date for the end. Equal ends give only the start.
   */
  private fun beschreibeLuecke(luecke: JSONObject, zone: ZoneId): String {
    val von = Instant.parse(luecke.getString("from")).atZone(zone)
    val bis = Instant.parse(luecke.getString("to")).atZone(zone)
    val anfang = "${von.format(TAG_ZEIT)} ${von.format(UHRZEIT)}"
    return when {
      von == bis -> anfang
      von.toLocalDate() == bis.toLocalDate() -> "$anfang–${bis.format(UHRZEIT)}"
      else -> "$anfang – ${bis.format(TAG_ZEIT)} ${bis.format(UHRZEIT)}"
    }
  }

  /** So lange wird live mitgemessen. */
  private val LIVE_DAUER = java.time.Duration.ofSeconds(30)

  /** Mindestanzahl an Werten, damit ein Median gemeldet wird. */
  private const val LIVE_MINDESTENS = 10

  /**
   * Misst [LIVE_DAUER] lang etwa sekündlich live mit und meldet die Mediane von
   * SpO₂ und Puls, sofern genug Werte zusammenkamen.
   */
  private suspend fun misseLive(
    context: Context,
    oximeter: Oximeter,
    seriennummer: String,
    modell: String,
  ): String? {
    val spo2 = mutableListOf<Int>()
    val puls = mutableListOf<Int>()
    // This counts readings without a finger in total, not in a row, and the counter is never
    // reset.
    var ohneFinger = 0
    val seit = Instant.now()
    // The loop runs by elapsed wall time, so slow readings mean fewer samples within the 30
    // seconds.
    while (java.time.Duration.between(seit, Instant.now()) < LIVE_DAUER) {
      val beginn = System.currentTimeMillis()
      val messwert = oximeter.liveWert()
      if (!messwert.fingerImSensor) {
        // Fünfmal ohne Finger und noch kein SpO₂-Wert: aufgeben.
        ohneFinger++
        if (ohneFinger >= 5 && spo2.isEmpty()) return null
      } else {
        messwert.spo2?.let(spo2::add)
        messwert.puls?.let(puls::add)
      }
      // Etwa ein Wert pro Sekunde.
      val pause = java.time.Duration.ofSeconds(1).toMillis() -
        (System.currentTimeMillis() - beginn)
      kotlinx.coroutines.delay(maxOf(0, pause))
    }
    // The live result is dropped only when both lists stay below the minimum.
    if (spo2.size < LIVE_MINDESTENS && puls.size < LIVE_MINDESTENS) return null

    // Als Zeitpunkt gilt die Mitte des Messzeitraums.
    val tatsaechlich = seit.plus(
      java.time.Duration.between(seit, Instant.now()).dividedBy(2),
    )
    // Each median requires enough values of its own. Example: 12 SpO₂ values and 8 pulse values
    // send a pulse of null and display "–".
    val medianO2 = ViatomProtokoll.median(spo2).takeIf { spo2.size >= LIVE_MINDESTENS }
    val medianPuls = ViatomProtokoll.median(puls).takeIf { puls.size >= LIVE_MINDESTENS }
    // The count sent is the size of the longer of the two lists.
    VitacareApi.sendeLive(context, seriennummer, modell, tatsaechlich, medianO2, medianPuls, maxOf(spo2.size, puls.size))
    return "Live: SpO₂ ${medianO2 ?: "–"} % · Puls ${medianPuls ?: "–"} bpm"
  }

  private val UHR_TOLERANZ = java.time.Duration.ofSeconds(60)

  private suspend fun stelleUhrWennNoetig(
    oximeter: Oximeter,
    geraetezeit: java.time.LocalDateTime?,
  ) {
    geraetezeit ?: return
    // abs() makes the tolerance apply whether the device runs ahead or behind.
    val abweichung = java.time.Duration.between(geraetezeit, java.time.LocalDateTime.now()).abs()
    if (abweichung <= UHR_TOLERANZ) return

    // A failed attempt to set the clock counts as false and is only logged, so the pass continues.
    val gestellt = runCatching { oximeter.stelleUhr(java.time.LocalDateTime.now()) }.getOrDefault(false)
    Log.i(TAG, "Geräteuhr wich ab ($geraetezeit), gestellt: $gestellt")
  }

  /**
   * Example: 27 000 s gives "7 h 30 min" and 2 700 s gives "45 min". A missing duration counts as
   * 0, which gives "0 min".
   */
  private fun beschreibe(sitzung: JSONObject, zone: ZoneId): String {
    val begonnen = Instant.parse(sitzung.getString("startedAt")).atZone(zone)
    val dauer = java.time.Duration.ofSeconds(sitzung.optLong("durationSeconds"))
    // Ab einer Stunde Stunden und Restminuten, sonst nur Minuten.
    val zeit = if (dauer.toHours() > 0)
      "${dauer.toHours()} h ${dauer.toMinutesPart()}"
    else
      "${dauer.toMinutes()}"
    val schnitt = if (sitzung.isNull("spo2Avg")) "–"
    else String.format(java.util.Locale.GERMAN, "%.1f", sitzung.getDouble("spo2Avg"))
    val tief = if (sitzung.isNull("spo2Min")) "–"
    else sitzung.getInt("spo2Min").toString()
    return "${begonnen.format(TAG_ZEIT)} · $zeit min · SpO₂ Ø $schnitt % (min $tief %)"
  }

  /**
   * Gives an abbreviated German weekday followed by day and month, and is used for both nights and
   * gaps.
   */
  private val TAG_ZEIT = java.time.format.DateTimeFormatter
    .ofPattern("EE, dd.MM.", java.util.Locale.GERMAN)

  private val UHRZEIT = java.time.format.DateTimeFormatter
    .ofPattern("HH:mm", java.util.Locale.GERMAN)

  /** Wie ein Abgleich ausging und ob er wiederholt werden sollte. */
  enum class Ausgang { ERLEDIGT, NICHT_EINGERICHTET, NICHT_ERREICHBAR, NOCHMAL, ABGEMELDET }

  /**
   * Stored as the status text when BLUETOOTH_CONNECT has not been granted.
   */
  const val OHNE_ERLAUBNIS =
    "Bluetooth-Erlaubnis fehlt"
}
