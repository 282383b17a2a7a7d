/*
 * Wraps the server's JSON-over-HTTP interface in blocking calls, one per endpoint. Each call
 * builds its request body with org.json and hands it to rufe, the single place that opens the
 * connection, sets the bearer token, writes the body and turns HTTP errors into Fehler. The base
 * URL and the stored key are read from Speicher on every call, so a changed server or key takes
 * effect on the next request without any state held here. Only registration, password reset and
 * login run without a key. Every other call fails with status 401 before any network traffic when
 * no key is stored.
 */
package de.valvolia.vitacare

import android.content.Context
import android.os.Build
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Die kleine REST-Schnittstelle zum Vitacare-Server. Angemeldet wird mit
 * einem Import-Schlüssel als Bearer-Token.
 */
object VitacareApi {

    /** Höchstzahl an Protokolleinträgen. */
    const val PROTOKOLL_HOECHSTENS = 200

    /**
     * Thrown by rufe for any status of 400 or more, and with status 401 when no key is stored. The
     * message is the server's message field or a generic text.
     */
    class Fehler(
        val status: Int,
        meldung: String,
        /**
         * Feld-genaue Validierungsfehler des Servers:
         * Feldname → Meldung. Leer, wenn der Server keine geliefert hat.
         */
        val felder: Map<String, String> = emptyMap()
    ) : IOException(meldung)

    /** Antwort auf die Anmeldung: Schlüssel plus Anzeigeinformationen. */
    data class Anmeldung(val schluessel: String, val name: String, val email: String)

    /** GET mit dem gespeicherten Schlüssel. */
    fun hole(context: Context, pfad: String): String = rufe(context, "GET", pfad)

    /**
     * Anfrage mit dem gespeicherten Schlüssel. [body] null ohne Body, sonst
     * als JSON. Liefert die rohe Antwort; aufrufender Code parst.
     */
    fun sende(context: Context, methode: String, pfad: String, body: JSONObject? = null): String =
        rufe(context, methode, pfad, body)

    /** Legt ein Konto an: POST /api/auth/register. */
    fun registriere(context: Context, email: String, passwort: String, name: String) {
        /**
         * Sent without a key because no account exists yet. Email and name are trimmed but the
         * password is not, and the device's default zone ID (e.g. Europe/Berlin) is reported.
         */
        rufe(context, "POST", "/api/auth/register", JSONObject()
            .put("email", email.trim())
            .put("password", passwort)
            .put("displayName", name.trim())
            .put("timeZone", ZoneId.systemDefault().id), mitSchluessel = false)
    }

    /** POST /api/auth/password-reset. */
    fun passwortVergessen(context: Context, email: String) {
        // Returns nothing; success only means the server answered with a status below 400.
        rufe(context, "POST", "/api/auth/password-reset",
            JSONObject().put("email", email.trim()), mitSchluessel = false)
    }

    /** Login mit E-Mail und Passwort: POST /api/app/access. */
    fun anmelden(context: Context, email: String, passwort: String): Anmeldung {
        // The device label is manufacturer and model joined by a space, trimmed so that an empty
        // part leaves no stray space, and cut to 80 characters.
        val antwort = rufe(context, "POST", "/api/app/access", JSONObject()
            .put("email", email.trim())
            .put("password", passwort)
            .put("name", "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(80)),
            mitSchluessel = false)
        val json = JSONObject(antwort)
        // key is required, so a response without it throws JSONException; displayName and email
        // fall back to empty strings when absent.
        return Anmeldung(json.getString("key"), json.optString("displayName"), json.optString("email"))
    }

    /** Prüft einen gespeicherten Schlüssel: gültig = kein Fehler. */
    fun pruefe(context: Context) {
        // Validity is signalled only by the absence of an exception; a rejected key surfaces as
        // Fehler carrying the server's status.
        rufe(context, "GET", "/api/import/me")
    }

    /** Meldet das Gerät am Server ab. */
    fun abmelden(context: Context) {
        // Uses the same resource as pruefe, but with DELETE; the locally stored key is left to the
        // caller.
        rufe(context, "DELETE", "/api/import/me")
    }

    /** Dateinamen, die der Server für dieses Gerät schon kennt. */
    fun bekannteDateien(context: Context, seriennummer: String): Set<String> {
        // The serial is encoded for the path segment, so "AB 12/3" becomes "AB%2012%2F3" and
        // cannot split the path.
        val pfad = "/api/import/oximetry/devices/${URLEncoder.encode(seriennummer, "UTF-8").replace("+", "%20")}/files"
        val array = JSONArray(rufe(context, "GET", pfad))
        // Converting to a set drops duplicate names and gives cheap membership checks.
        return List(array.length()) { array.getString(it) }.toSet()
    }

    /** Lädt einen Protokollexport hoch und liefert die Antwort des Servers. */
    fun hochladen(
        context: Context,
        seriennummer: String,
        modell: String,
        datei: String,
        zeitzone: String,
        daten: ByteArray
    ): JSONObject {
        // The file travels inline as Base64 without line breaks (NO_WRAP), so it stays one JSON
        // string value, about a third larger than the raw bytes.
        val body = JSONObject()
            .put("deviceSerial", seriennummer)
            .put("deviceModel", modell)
            .put("fileName", datei)
            .put("timeZone", zeitzone)
            .put("data", Base64.encodeToString(daten, Base64.NO_WRAP))
        // The server's reply must be a JSON object, otherwise JSONException is thrown.
        return JSONObject(rufe(context, "POST", "/api/import/oximetry/sessions", body))
    }

    /** Aufzeichnungen der letzten 7 Tage, die der Server als verloren meldet. */
    fun verloreneAufzeichnungen(context: Context, seriennummer: String): List<JSONObject> {
        // The seven-day window is fixed in the query string, not passed in.
        val pfad = "/api/import/oximetry/devices/${URLEncoder.encode(seriennummer, "UTF-8").replace("+", "%20")}/lost?days=7"
        val array = JSONArray(rufe(context, "GET", pfad))
        // Each element must be a JSON object; the list keeps the server's order.
        return List(array.length()) { array.getJSONObject(it) }
    }

    /** Gibt das Gerät am Server frei. */
    fun gibFrei(context: Context, seriennummer: String) {
        rufe(context, "DELETE", "/api/import/oximetry/devices/${URLEncoder.encode(seriennummer, "UTF-8").replace("+", "%20")}")
    }

    /** Meldet eine Sensorprobe in Echtzeit. */
    fun sendeLive(
        context: Context,
        seriennummer: String,
        modell: String,
        zeitpunkt: Instant,
        spo2: Int?,
        puls: Int?,
        proben: Int
    ) {
        // measuredAt drops fractions of a second, so 12:00:05.750Z is sent as 12:00:05Z. A missing
        // SpO2 or pulse is sent as explicit JSON null rather than left out, because put with a
        // Kotlin null would remove the key.
        val body = JSONObject()
            .put("measuredAt", zeitpunkt.truncatedTo(ChronoUnit.SECONDS).toString())
            .put("spo2", spo2 ?: JSONObject.NULL)
            .put("pulse", puls ?: JSONObject.NULL)
            .put("samples", proben)
            .put("deviceModel", modell)
        rufe(context, "POST", "/api/import/oximetry/devices/${URLEncoder.encode(seriennummer, "UTF-8").replace("+", "%20")}/live", body)
    }

    /** Meldet Batterie und ermittelten Geräteuhren-Versatz. */
    fun meldeStatus(context: Context, seriennummer: String, modell: String, akku: Int?, uhrVersatzSekunden: Long?) {
        // A missing battery level or clock offset is sent as JSON null, as in sendeLive; the
        // client label here is cut to 100 characters instead of 80.
        val body = JSONObject()
            .put("deviceModel", modell)
            .put("battery", akku ?: JSONObject.NULL)
            .put("clockOffsetSeconds", uhrVersatzSekunden ?: JSONObject.NULL)
            .put("client", "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(100))
        rufe(context, "POST", "/api/import/oximetry/devices/${URLEncoder.encode(seriennummer, "UTF-8").replace("+", "%20")}/status", body)
    }

    /** Meldet Standortpunkte; [punkte] werden unverändert als points gesendet. */
    fun sendeStandorte(context: Context, punkte: JSONArray) {
        // The caller's points array is embedded and serialised as it stands.
        val body = JSONObject()
            .put("client", "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(100))
            .put("points", punkte)
        rufe(context, "POST", "/api/import/locations", body)
    }

    /** Meldet Batterie und Betriebszustand. */
    fun sendeAkku(context: Context, prozent: Int, laedt: Boolean) {
        // Posts to the same events endpoint as sendeProtokoll, but with an empty events list. Only
        // the device block carries data here, extended by battery percentage and charging state.
        val body = JSONObject()
            .put("client", "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(100))
            .put("events", JSONArray())
            .put("device", JSONObject()
                .put("manufacturer", Build.MANUFACTURER.take(64))
                .put("model", Build.MODEL.take(64))
                .put("androidVersion", Build.VERSION.RELEASE.take(16))
                .put("sdkInt", Build.VERSION.SDK_INT)
                .put("appVersion", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})".take(32))
                .put("syncIntervalMinutes", Speicher.takt(context))
                .put("battery", prozent)
                .put("charging", laedt))
        rufe(context, "POST", "/api/import/app/events", body)
    }

    /** Fällige Medikamenteneinnahmen im Zeitfenster von [stunden] Stunden. */
    fun faelligeEinnahmen(context: Context, stunden: Int): JSONArray =
        JSONArray(rufe(context, "GET", "/api/import/medications/intakes/due?hours=$stunden"))

    /** Erfasst eine Einnahme. */
    fun trageEinnahmeEin(context: Context, einnahme: JSONObject) {
        // The intake object is sent unchanged, so its fields are entirely the caller's
        // responsibility.
        rufe(context, "POST", "/api/import/medications/intakes", einnahme)
    }

    /** Überträgt ein Health-Connect-Paket an den Server. */
    fun sendeGesundheitsdaten(context: Context, paket: JSONObject): JSONObject =
        JSONObject(rufe(context, "POST", "/api/import/health-connect/records", paket))

    /** Entfernt die Health-Connect-Daten dieses Geräts am Server. */
    fun trenneGesundheitsdaten(context: Context) {
        rufe(context, "DELETE", "/api/import/health-connect")
    }

    /** Sendet Protokolleinträge an die Ereignisschnittstelle des Servers. */
    fun sendeProtokoll(context: Context, eintraege: List<JSONObject>) {
        // Entries are sent in list order. The device block matches sendeAkku's, minus battery and
        // charging.
        val body = JSONObject()
            .put("client", "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(100))
            .put("events", JSONArray(eintraege))
            .put("device", JSONObject()
                .put("manufacturer", Build.MANUFACTURER.take(64))
                .put("model", Build.MODEL.take(64))
                .put("androidVersion", Build.VERSION.RELEASE.take(16))
                .put("sdkInt", Build.VERSION.SDK_INT)
                .put("appVersion", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})".take(32))
                .put("syncIntervalMinutes", Speicher.takt(context)))
        rufe(context, "POST", "/api/import/app/events", body)
    }

    /**
     * Anfrage an den Server, optional mit JSON-Body. [mitSchluessel] ist false
     * bei Anmelde-Anfragen ohne gespeicherten Schlüssel. Wirft [Fehler] bei
     * HTTP-Status ab 400.
     */
    private fun rufe(
        context: Context,
        methode: String,
        pfad: String,
        body: JSONObject? = null,
        mitSchluessel: Boolean = true
    ): String {
        // The path is appended to Speicher.server as plain text, so it must start with a slash and
        // carry any query already encoded.
        val verbindung = URL(Speicher.server(context) + pfad).openConnection() as HttpURLConnection
        // The missing-key check runs inside try, so finally still disconnects the unused
        // connection. The resulting 401 looks the same to callers as a server rejection.
        try {
            verbindung.apply {
                requestMethod = methode
                // Fifteen seconds to connect, thirty seconds of silence allowed while reading.
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("Accept", "application/json")
                if (mitSchluessel) {
                    val schluessel = Speicher.schluessel(context) ?: throw Fehler(401, "Nicht angemeldet")
                    setRequestProperty("Authorization", "Bearer $schluessel")
                }
                if (body != null) {
                    // doOutput has to be set before outputStream is requested. use closes the
                    // stream, so the body is fully written before responseCode is read.
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            // Reading responseCode sends the request and waits for the status line.
            val status = verbindung.responseCode
            // Error replies come from errorStream, which can be null when the server sends no
            // body; either null stream yields an empty string.
            val antwort = (if (status < 400) verbindung.inputStream else verbindung.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            if (status >= 400) {
                // Non-JSON error bodies, such as HTML pages, leave json null instead of throwing.
                // For example, a 422 with {"message":"","errors":{"email":"taken"}} yields the
                // message "Server antwortet mit HTTP 422", because the blank message is ignored,
                // and felder {email=taken}.
                val json = runCatching { JSONObject(antwort) }.getOrNull()
                val meldung = json?.optString("message")?.takeIf { it.isNotBlank() }
                val felder = json?.optJSONObject("errors")
                    ?.let { f -> f.keys().asSequence().associateWith { f.optString(it) } }
                throw Fehler(status, meldung ?: "Server antwortet mit HTTP $status", felder ?: emptyMap())
            }
            return antwort
        } finally {
            // Runs on success and on every exception, so each call releases its connection.
            verbindung.disconnect()
        }
    }
}
