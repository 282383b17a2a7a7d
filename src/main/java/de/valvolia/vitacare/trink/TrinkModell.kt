/*
 * Keeps the current hydration state in one StateFlow, fed by two loops that start together. One
 * loop holds a live connection to the Zentrale and pushes every received TrinkStand. The other
 * refreshes the access data from Vitacare every half hour, and polls the day's state every minute
 * while no live connection exists. The `live` flag in the shared state decides which source may
 * write. The field `zentrale` holds the connection in use: edits need it, and PIN checks fall back
 * to a locally stored hash when it is null.
 */
package de.valvolia.vitacare.trink

import android.content.Context
import de.valvolia.vitacare.Speicher
import de.valvolia.vitacare.VitacareApi
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hält den Trinkstand: live von der Zentrale im WLAN, solange sie erreichbar ist,
 * sonst aus Vitacare.
 */
class TrinkModell(private val context: Context) {

    /**
     * The default meldung stays visible until the first state or error replaces it.
     */
    data class Anzeige(
        val stand: TrinkStand? = null,
        /** Kommt der Stand gerade von der Zentrale? */
        val live: Boolean = false,
        /** Wann der Stand zuletzt geholt wurde. */
        val geholt: Instant? = null,
        val meldung: String? = "Verbinde mit der Zentrale …",
        /** Die Nachtpause. */
        val nacht: Nachtfenster = Nachtfenster.VORGABE,
    )

    /** Was ein geprüfter PIN freigibt. */
    enum class Freigabe {
        /** Von der Zentrale bestätigt. */
        ALLES,

        /** Nur lokal gegen den hinterlegten Hash geprüft. */
        NUR_BEENDEN,
    }

    /**
     * A null freigabe means refused; meldung then gives the reason, but may itself be null if a
     * Zentrale error carries no message.
     */
    data class PinErgebnis(
        val freigabe: Freigabe?,
        /** Warum es nicht gereicht hat. */
        val meldung: String?,
    )

    /**
     * The night window comes from the stored settings, so it is known before any network call.
     */
    private val zustandIntern = MutableStateFlow(Anzeige(nacht = Nachtfenster.aus(gemerkteEinstellungen())))
    val zustand: StateFlow<Anzeige> = zustandIntern

    private var job: Job? = null
    /**
     * Volatile because the connection loop writes it on an IO thread while PIN checks and edits
     * read it from other coroutines; it is null whenever no connection attempt is running.
     */
    @Volatile private var zentrale: Zentrale? = null

    fun start(scope: CoroutineScope) {
        // A second start while running is ignored; after stop the job is null, so start launches
        // again.
        if (job?.isActive == true) return
        // Zwei Schleifen: Vitacare nebenher, die Zentrale im Vordergrund.
        job = scope.launch(Dispatchers.IO) {
            // The Vitacare loop runs as a child, so cancelling the job ends both loops; the
            // Zentrale loop runs in the parent coroutine itself.
            launch { vitacareSchleife(this) }
            zentraleSchleife(this)
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        // Besides cancelling the loops, the connection currently held is closed directly.
        zentrale?.trenne()
    }

    /** Sucht die Zentrale, verbindet und hält die Leitung. Bricht sie ab: suchen, neu verbinden. */
    private suspend fun zentraleSchleife(scope: CoroutineScope) {
        while (scope.isActive) {
            val zugang = Speicher.trinkZugang(context)
            if (zugang == null) {
                // Ohne Schlüssel gibt's nichts zu verbinden – die Vitacare-Schleife holt ihn.
                zustandIntern.update {
                    it.copy(live = false, meldung = "Noch kein Zugang zur Zentrale – die App holt ihn aus Vitacare.")
                }
                // Waits 10 s, then reads the access again, which the Vitacare loop may have stored
                // meanwhile.
                delay(10_000)
                continue
            }
            // Was die Suche findet, zuerst; danach die zuletzt gemerkte Adresse.
            val kandidaten = buildList {
                // Example: stored address A and search finds B gives [B, A]; search finds A gives
                // [A]; search finds nothing gives [A].
                Speicher.trinkAdresse(context)?.let(::add)
                Suche.finde(context, zugang.fingerabdruck)?.let { if (it !in this) add(0, it) }
            }
            var verbunden = false
            for (adresse in kandidaten) {
                val verbindung = Zentrale(adresse, zugang.fingerabdruck, zugang.schluessel)
                zentrale = verbindung
                try {
                    // The callback runs for each received state until folge returns or throws.
                    verbindung.folge { stand ->
                        if (!verbunden) {
                            // Only the first state of a connection marks success and stores the
                            // address.
                            verbunden = true
                            Speicher.merkeTrinkAdresse(context, adresse)
                        }
                        val geholt = Instant.now()
                        // Setting live to true stops the Vitacare loop from polling and
                        // overwriting this state.
                        zustandIntern.update { it.copy(stand = stand, live = true, geholt = geholt, meldung = null) }
                    }
                } catch (e: Exception) {
                    // Once the scope is cancelled, the error is ignored and the loop ends without
                    // touching the state.
                    if (!scope.isActive) return
                    zustandIntern.update {
                        it.copy(
                            live = false,
                            meldung = when {
                                // Every other error clears the message, so the last state shows
                                // without text.
                                e is Zentrale.Fehler && e.status == 401 ->
                                    "Die Zentrale kennt den Schlüssel nicht – Zugang wird neu geholt."
                                else -> null
                            },
                        )
                    }
                    // On 401 a new access is fetched at once, rather than waiting up to half an
                    // hour for the Vitacare loop.
                    if (e is Zentrale.Fehler && e.status == 401) holeZugang()
                } finally {
                    // Cleared so that aktiv and pruefePin never use a connection that has ended.
                    zentrale = null
                }
                // After a connection that delivered at least once, the remaining candidates are
                // skipped and the search starts again.
                if (verbunden) break
            }
            // The message is set only when nothing has been shown yet, so an older state stays
            // visible.
            if (!verbunden && zustandIntern.value.stand == null) {
                zustandIntern.update { it.copy(meldung = "Die Zentrale ist im WLAN nicht zu finden.") }
            }
            // 1 s after a lost live line, 10 s after every candidate failed.
            delay(if (verbunden) 1_000 else 10_000)
        }
    }

    /** Holt den Zugang und, solange keine Live-Leitung steht, den Stand aus Vitacare. */
    private suspend fun vitacareSchleife(scope: CoroutineScope) {
        // Zero forces an access fetch on the first pass.
        var zugangSeit = 0L
        while (scope.isActive) {
            val jetzt = System.currentTimeMillis()
            // Zugang älter als eine halbe Stunde oder noch keiner da: neu holen.
            if (
                jetzt - zugangSeit > 30 * 60 * 1_000L ||
                Speicher.trinkZugang(context) == null
            ) {
                // On failure zugangSeit is unchanged, so the next minute tries again.
                if (holeZugang()) zugangSeit = jetzt
            }

            // Nur ohne Live-Leitung den Stand aus Vitacare holen.
            if (!zustandIntern.value.live) {
                // Network or JSON errors are swallowed; the state keeps its previous values.
                runCatching {
                    val stand = JSONObject(VitacareApi.hole(context, "/api/hydration/today"))
                    val einstellungen = gemerkteEinstellungen()
                    val jetzt = Instant.now()
                    val ergebnis = TrinkStand.vonVitacare(stand, einstellungen, jetzt)
                    // Prüfen UND setzen in einem Schritt: holt derweil die Leitung einen
                    // Wert, darf der ältere nicht ihren Stand überschreiben.
                    zustandIntern.update {
                        // live is never set here, so it stays false.
                        if (it.live) it else it.copy(stand = ergebnis, geholt = Instant.now(), meldung = null)
                    }
                }
            }
            delay(60_000)
        }
    }

    /** Holt Einstellungen und den Zugang zur Zentrale aus Vitacare; true, wenn ein Zugang gemerkt wurde. */
    suspend fun holeZugang(): Boolean = withContext(Dispatchers.IO) {
        // Any failure yields false, even if the settings were already stored.
        runCatching {
            val einstellungen = VitacareApi.hole(context, "/api/hydration/settings")
            // The settings are stored before the devices are fetched, so the night window updates
            // even if the device step fails.
            Speicher.merkeTrinkEinstellungen(context, einstellungen)
            zustandIntern.update {
                it.copy(nacht = Nachtfenster.aus(JSONObject(einstellungen)))
            }
            // Only devices that are not revoked and have a TLS fingerprint remain.
            val geraete = JSONArray(VitacareApi.hole(context, "/api/devices"))
                .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                .filter { !it.optBoolean("revoked") && !it.isNull("tlsFingerprint") }
            // Das eingerichtete Gerät gewinnt, sonst das erste.
            val eingerichtet = Speicher.trinkZugang(context)?.geraetId
            // Example: devices [X, Y] with Y stored as set up picks Y; if the stored id is missing
            // from the list, X is picked.
            val wahl = geraete.firstOrNull { it.getString("id") == eingerichtet }
                ?: geraete.firstOrNull()
                ?: return@runCatching false
            val geraetId = wahl.getString("id")
            val zugang = JSONObject(VitacareApi.hole(context, "/api/devices/$geraetId/local-access"))
            // Der PIN-Hash kommt mit; ohne Zimmer-PIN fehlt er.
            val pin = zugang.optString("roomPinHash").takeUnless { it.isBlank() || zugang.isNull("roomPinHash") }
            Speicher.merkeTrinkZugang(
                context,
                Speicher.TrinkZugang(
                    geraetId = geraetId,
                    name = wahl.optString("name", "Zentrale"),
                    fingerabdruck = zugang.getString("tlsFingerprint"),
                    schluessel = zugang.getString("accessKey"),
                    pinHash = pin,
                ),
            )
            true
        }.getOrDefault(false)
    }

    /**
     * Null when nothing is stored or the stored text is not valid JSON.
     */
    private fun gemerkteEinstellungen(): JSONObject? {
        val roh = Speicher.trinkEinstellungen(context) ?: return null
        return runCatching { JSONObject(roh) }.getOrNull()
    }

    /** Kein PIN-Hash bekannt und laut Einstellungen kein Zimmer-PIN gesetzt? */
    fun ohnePin(): Boolean =
        (Speicher.trinkZugang(context)?.pinHash == null) &&
            (gemerkteEinstellungen()?.optBoolean("roomPinSet", true) == false)

    /**
     * Status 0 marks the missing connection; mache turns this into its message.
     */
    private fun aktiv(): Zentrale = zentrale
        ?: throw Zentrale.Fehler(0, "Ändern geht nur mit Verbindung zur Zentrale – sonst im Portal.")

    /**
     * Prüft den PIN bei der verbundenen Zentrale; ohne Verbindung lokal gegen den
     * hinterlegten Hash.
     */
    suspend fun pruefePin(pin: String): PinErgebnis = withContext(Dispatchers.IO) {
        // With a connection, the Zentrale's verdict is final; only an IOException falls through to
        // the local check.
        zentrale?.let { verbindung ->
            try {
                verbindung.pruefePin(pin)
                // A confirmed PIN resets the stored lock state.
                Speicher.merkeTrinkPinSperre(context, PinSperre.Stand())
                return@withContext PinErgebnis(Freigabe.ALLES, null)
            } catch (e: Zentrale.Fehler) {
                // A refusal from the Zentrale is not counted in the local lock state.
                return@withContext PinErgebnis(null, e.message)
            } catch (e: IOException) {
                // Leitung weg: lokal prüfen.
            }
        }
        pruefeOhneZentrale(pin)
    }

    private suspend fun pruefeOhneZentrale(pin: String): PinErgebnis {
        val jetzt = System.currentTimeMillis()
        val stand = Speicher.trinkPinSperre(context)
        // An active lock answers with its wait message before the PIN is even compared.
        PinSperre.minuten(stand, jetzt)?.let { return PinErgebnis(null, PinSperre.meldung(it)) }

        // Hash noch nicht da: einmal aus Vitacare holen.
        var hash = Speicher.trinkZugang(context)?.pinHash
        // Only when no hash is stored is one network fetch attempted.
        if (hash == null && holeZugang()) hash = Speicher.trinkZugang(context)?.pinHash
        hash ?: return PinErgebnis(
            null,
            "Die Zentrale ist nicht erreichbar, und die App kennt den PIN noch nicht. " +
                "Sie holt ihn aus Vitacare, sobald Internet da ist.",
        )
        // A local match grants only NUR_BEENDEN, never ALLES.
        return if (ZimmerPin.passt(pin, hash)) {
            Speicher.merkeTrinkPinSperre(context, PinSperre.Stand())
            PinErgebnis(Freigabe.NUR_BEENDEN, null)
        } else {
            // Each miss is counted; if it triggers a lock, the lock message replaces the plain
            // refusal.
            val neu = PinSperre.fehlversuch(stand, jetzt)
            Speicher.merkeTrinkPinSperre(context, neu)
            val meldung = PinSperre.minuten(neu, jetzt)
                ?.let(PinSperre::meldung) ?: "Der PIN stimmt nicht."
            PinErgebnis(null, meldung)
        }
    }

    /** Ändern geht nur über die verbundene Zentrale. */
    suspend fun nachtrag(getraenk: TrinkStand.Getraenk, ml: Int, zeit: Instant): String? =
        mache { aktiv().nachtrag(getraenk.id, ml, zeit) }

    /**
     * Like nachtrag, this goes only through the live connection.
     */
    suspend fun aendere(eintrag: TrinkStand.Eintrag, ml: Int): String? =
        mache { aktiv().aendere(eintrag.id, ml) }

    /**
     * Like nachtrag, this goes only through the live connection.
     */
    suspend fun hebeAuf(eintrag: TrinkStand.Eintrag): String? =
        mache { aktiv().hebeAuf(eintrag.id) }

    /** Fehlermeldung statt Ausnahme; null, wenn es geklappt hat. */
    private suspend fun mache(aufruf: () -> Unit): String? = withContext(Dispatchers.IO) {
        // Any exception, including the missing-connection error from aktiv, becomes its message;
        // null means success.
        runCatching { aufruf() }.exceptionOrNull()?.let { it.message ?: "Das hat nicht geklappt." }
    }
}
