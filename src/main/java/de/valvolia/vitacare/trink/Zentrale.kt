/*
 * Talks HTTPS with a central server: one-shot JSON requests go through rufe, which opens a
 * connection with oeffne, sends an optional body and turns any status of 400 or above into Fehler.
 * folge holds a long-lived event stream open and hands every "state" event as a TrinkStand to the
 * callback until the stream breaks. The open stream connection is kept in strom so that trenne,
 * called from another thread, can disconnect it and unblock folge. All connections share one
 * lazily built TLS socket factory whose trust manager is given the configured fingerprint.
 */
package de.valvolia.vitacare.trink

import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.time.Instant

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

import org.json.JSONObject

/**
 * Der Draht zur Trink-Zentrale des Zimmers.
 *
 * Vertraut wird nur dem Zertifikat, das zum festen Fingerabdruck passt
 * ([FesterFingerabdruck]); der Hostname wird deshalb nicht geprueft.
 */
class Zentrale(
    private val basis: String,
    private val fingerabdruck: String,
    private val schluessel: String,
) {
    /**
     * Built on first use and then reused by every connection; null key managers and a null random
     * source leave both to the platform defaults.
     */
    private val tls: SSLSocketFactory by lazy {
        SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(FesterFingerabdruck(fingerabdruck)), null)
        }.socketFactory
    }

    /** Holt den aktuellen Stand von der Zentrale. */
    fun stand(): TrinkStand =
        TrinkStand.vonZentrale(rufe("GET", "/api/state"))

    /** Die offene Live-Verbindung von [folge]; [trenne] bricht sie ab. */
    @Volatile private var strom: HttpsURLConnection? = null

    /**
     * Haelt den Strom, bis das Band reisst. [neu] bekommt jeden frischen Stand.
     */
    fun folge(neu: (TrinkStand) -> Unit) {
        // With a 60-second read timeout, a stream that stays silent longer makes readLine throw
        // and ends folge.
        val band = oeffne("/api/stream", "GET", lesezeit = 60_000)
        // Overwrites the JSON Accept header that oeffne set.
        band.setRequestProperty("Accept", "text/event-stream")
        // Published before the status check, so trenne can already abort a call that is still
        // waiting for the response.
        strom = band
        try {
            if (band.responseCode != 200) throw Fehler(band.responseCode, "Live-Strom: HTTP ${band.responseCode}")
            val leser = SseLeser()
            band.inputStream.bufferedReader().use { rohr ->
                while (true) {
                    // The loop only ends by an exception: end of stream, read timeout or a
                    // disconnect from trenne, so folge never returns normally.
                    val zeile = rohr.readLine() ?: throw IOException("Live-Strom beendet")
                    val ereignis = leser.zeile(zeile)
                    // Lines that complete no event (null) or events with another name are skipped.
                    if (ereignis?.name == "state") neu(TrinkStand.vonZentrale(JSONObject(ereignis.daten)))
                }
            }
        } finally {
            // Cleared before disconnecting so a later trenne finds nothing to close.
            strom = null
            band.disconnect()
        }
    }

    /** Bricht den Strom ab; [folge] kommt aus seinem blockierenden Lesen zurueck. */
    fun trenne() {
        // Does nothing when no stream is open.
        strom?.disconnect()
    }

    /** Prueft den PIN an der Zentrale; dabei wird kein Schluessel mitgeschickt. */
    fun pruefePin(pin: String) {
        // With mitSchluessel false, no Authorization header is set.
        rufe("POST", "/api/login", JSONObject().put("pin", pin), mitSchluessel = false)
    }

    /** Bucht ein Getraenk mit eigener Zeit nach. */
    fun nachtrag(getraenkId: String, ml: Int, zeit: Instant) {
        // Instant.toString yields ISO-8601 text in UTC.
        rufe("POST", "/api/entries",
            JSONObject().put("beverageId", getraenkId).put("ml", ml)
                .put("occurredAt", zeit.toString()))
    }

    /** Passt die Menge eines Eintrags an. */
    fun aendere(eintragId: String, ml: Int) {
        rufe("POST", "/api/entries/$eintragId/adjust", JSONObject().put("ml", ml))
    }

    /** Hebt einen Eintrag auf. */
    fun hebeAuf(eintragId: String) {
        // An empty object is still a body, so the request gets the JSON content type and the
        // X-Vitacare header.
        rufe("POST", "/api/entries/$eintragId/void", JSONObject())
    }

    /**
     * Only configures the connection; it is opened later when output or the response is first
     * requested.
     */
    private fun oeffne(pfad: String, methode: String, lesezeit: Int = 15_000, mitSchluessel: Boolean = true): HttpsURLConnection {
        val verbindung = URL(basis + pfad).openConnection() as HttpsURLConnection
        verbindung.sslSocketFactory = tls
        verbindung.hostnameVerifier = HostnameVerifier { _, _ -> true }
        verbindung.requestMethod = methode
        verbindung.connectTimeout = 5_000
        verbindung.readTimeout = lesezeit
        if (mitSchluessel) verbindung.setRequestProperty("Authorization", "Bearer $schluessel")
        verbindung.setRequestProperty("Accept", "application/json")
        return verbindung
    }

    private fun rufe(methode: String, pfad: String, body: JSONObject? = null, mitSchluessel: Boolean = true): JSONObject {
        val verbindung = oeffne(pfad, methode, mitSchluessel = mitSchluessel)
        try {
            if (body != null) {
                verbindung.doOutput = true
                verbindung.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                verbindung.setRequestProperty("X-Vitacare", "1")
                // Writing the body sends it as UTF-8 bytes.
                verbindung.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = verbindung.responseCode
            // errorStream may be null, which orEmpty turns into an empty string.
            val antwort = (if (status < 400) verbindung.inputStream else verbindung.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status >= 400) {
                // Der Server nennt den Grund selbst in "message".
                val grund = runCatching { JSONObject(antwort).optString("message") }.getOrNull()
                throw Fehler(status, grund?.takeIf { it.isNotBlank() } ?: "Die Zentrale antwortet mit HTTP $status")
            }
            // A blank success body gives an empty object; a non-JSON body makes the JSONObject
            // constructor throw.
            return if (antwort.isBlank()) JSONObject() else JSONObject(antwort)
        } finally {
            // Runs even when Fehler is thrown, so every call releases its connection.
            verbindung.disconnect()
        }
    }

    /** Eine Fehlerantwort der Zentrale mit ihrem HTTP-Status. */
    class Fehler(val status: Int, meldung: String) : IOException(meldung)

    /**
     * Produces lowercase hex with two characters per byte, 64 characters in all; a byte of -1 is
     * formatted as "ff".
     */
    companion object {
        /** SHA-256 eines DER-kodierten Zertifikats als Hex-Text. */
        fun fingerabdruck(der: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(der).joinToString("") { "%02x".format(it) }
    }
}
