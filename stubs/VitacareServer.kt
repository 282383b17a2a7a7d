/*
 * Stand-in für den Vitacare-Server, nur für Tests und lokale Läufe: beantwortet auf dem
 * HttpServer des JDK genau die Endpunkte, die die App über VitacareApi ruft. Alles liegt im
 * Speicher, je Konto ein JSONObject im Format der Saat-Datei (stubs/seed.json).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saat: `{"accounts": [Konto]}`. Ein Konto hat email, password, displayName, timeZone (ohne: Zone
 * der JVM), profile, measurements, visits, medications (wie GET /api/medications, dazu optional
 * startDate als Beginn und Anker für intervalWeeks), plans, labResults, oxygen, syncConnections,
 * hydrationSettings (dazu dailyLimitMl), hydrationEntries (gezählt wird der heutige Tag), devices
 * (Zentralen, dazu accessKey und roomPinHash) und lostRecordings `{Seriennummer: [{from, to}]}`.
 * Was die App meldet, legt der Server im selben Objekt ab: intakes, oximetry `{Seriennummer:
 * {files: {Name: {session, data}}, status, live: []}}`, appEvents, locations,
 * healthConnect `{id: Satz}` und passwordResets.
 */
class VitacareServer(saat: JSONObject, port: Int = 0) {

    /** Konten nach kleingeschriebener E-Mail. */
    val konten = mutableMapOf<String, JSONObject>()

    /** Gültige Schlüssel → Konto. */
    val schluessel = mutableMapOf<String, JSONObject>()

    /** Seriennummer → Konto, dem das Oximeter zugeordnet ist. */
    val besitzer = mutableMapOf<String, JSONObject>()

    /** Störungen für Tests: Pfad ohne /api/ (z. B. "import/medications/intakes") → Status, mit dem der Server dort ablehnt. */
    val stoerung = mutableMapOf<String, Int>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port

    init {
        saat.liste("accounts").forEach { k ->
            konten[k.getString("email").lowercase()] = k
            k.optJSONObject("oximetry")?.keys()?.forEach { besitzer[it] = k }
        }
        server.createContext("/") { synchronized(this) { bearbeite(it) } }
        server.start()
    }

    fun adresse() = "http://127.0.0.1:$port"

    fun stop() = server.stop(0)

    /** Fehlerantwort `{"message", "errors"}`. */
    private class Abbruch(val status: Int, meldung: String, val felder: Map<String, String>? = null) : Exception(meldung)

    private fun bearbeite(ex: HttpExchange) {
        val (status, antwort) = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val pfad = ex.requestURI.rawPath.removePrefix("/api/").split("/").map { URLDecoder.decode(it, "UTF-8") }
            val anfrage = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val a = route(ex.requestMethod, pfad, anfrage, body, ex.requestHeaders.getFirst("Authorization"))
            (if (a == null) 204 else 200) to a
        } catch (e: Abbruch) {
            e.status to JSONObject().put("message", e.message).put("errors", e.felder?.let { JSONObject(it) })
        } catch (e: Exception) {
            400 to JSONObject().put("message", "Ungültige Anfrage: ${e.message}")
        }
        val bytes = antwort?.toString()?.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { ex.responseBody.write(it) }
        ex.close()
    }

    private fun route(methode: String, p: List<String>, q: Map<String, String>, b: JSONObject, auth: String?): Any? {
        var w = emptyList<String>()
        // Muster aus Methode und Pfad; ein Stern passt auf jeden Teil und landet in w.
        fun passt(muster: String): Boolean {
            val m = muster.split(" ", "/")
            if (m[0] != methode || m.size - 1 != p.size || m.drop(1).zip(p).any { (a, s) -> a != "*" && a != s }) return false
            w = p.filterIndexed { i, _ -> m[i + 1] == "*" }
            return true
        }
        when {
            passt("POST auth/register") -> return registriere(b)
            passt("POST auth/password-reset") -> {
                val email = b.optString("email").trim()
                if (!EMAIL.matches(email)) throw Abbruch(422, PRUEFEN, mapOf("email" to "Bitte eine gültige E-Mail-Adresse angeben"))
                konten[email.lowercase()]?.reihe("passwordResets")?.put(Instant.now().toString())
                return null
            }
            passt("POST app/access") -> {
                val k = konten[b.optString("email").trim().lowercase()]?.takeIf { it.optString("password") == b.optString("password") }
                    ?: throw Abbruch(401, "E-Mail-Adresse oder Passwort ist falsch")
                val key = UUID.randomUUID().toString()
                schluessel[key] = k
                return ich(k).put("key", key)
            }
        }
        val key = auth?.removePrefix("Bearer ")
        val k = key?.let(schluessel::get) ?: throw Abbruch(401, "Nicht angemeldet")
        stoerung[p.joinToString("/")]?.let { throw Abbruch(it, "Störung") }
        return when {
            passt("GET import/me") || passt("GET me") -> ich(k)
            passt("DELETE import/me") -> schluessel.remove(key).let { null }
            passt("PUT me") -> {
                val name = b.optString("displayName").trim()
                if (name.isEmpty()) throw Abbruch(422, PRUEFEN, mapOf("displayName" to "Bitte einen Namen angeben"))
                ich(k.put("displayName", name))
            }
            passt("GET profile") -> k.objekt("profile")
            passt("PUT profile") -> k.objekt("profile").put("birthDate", b.feld("birthDate")).put("sex", b.feld("sex"))
            passt("GET measurements") -> JSONArray(k.liste("measurements")
                .filter { m -> q["type"].let { it == null || it == m.optString("type") } && q["from"].let { it == null || !zeit(m, "measuredAt").isBefore(Instant.parse(it)) } }
                .sortedByDescending { zeit(it, "measuredAt") })
            passt("POST measurements") -> messwert(k, b)
            passt("DELETE measurements/*") -> k.reihe("measurements").entferne(w[0])
            passt("GET sync/connections") -> k.reihe("syncConnections")
            passt("GET dashboard") -> uebersicht(k)
            passt("GET medications/intakes/day") -> JSONObject().put("entries", JSONArray(tag(k, LocalDate.parse(q.getValue("date")))))
            passt("POST medications/intakes") || passt("POST import/medications/intakes") -> vermerke(k, b)
            passt("DELETE medications/intakes/*") -> k.reihe("intakes").entferne(w[0])
            passt("GET medications") -> k.reihe("medications")
            passt("GET medications/plans") -> k.reihe("plans")
            passt("GET visits") -> k.reihe("visits")
            passt("POST visits") -> besuch(UUID.randomUUID().toString(), b).also { k.reihe("visits").put(it) }
            passt("PUT visits/*") -> besuch(w[0], b).also { k.reihe("visits").put(k.reihe("visits").stelle(w[0]), it) }
            passt("DELETE visits/*") -> k.reihe("visits").entferne(w[0])
            passt("GET lab-results") -> k.reihe("labResults")
            passt("GET oxygen") -> k.reihe("oxygen")
            passt("GET import/oximetry/devices/*/files") -> JSONArray(geraet(k, w[0]).objekt("files").keys().asSequence().toList())
            passt("POST import/oximetry/sessions") -> sitzung(k, b)
            passt("GET import/oximetry/devices/*/lost") -> {
                geraet(k, w[0])
                val seit = Instant.now().minus(Duration.ofDays(q.getValue("days").toLong()))
                JSONArray(k.objekt("lostRecordings").liste(w[0]).filter { zeit(it, "to").isAfter(seit) }.map { auswahl(it, "from", "to") })
            }
            passt("POST import/oximetry/devices/*/status") -> geraet(k, w[0]).put("status", b).let { null }
            passt("POST import/oximetry/devices/*/live") -> geraet(k, w[0]).reihe("live").put(b).let { null }
            passt("DELETE import/oximetry/devices/*") -> besitzer.remove(w[0], k).let { null }
            passt("POST import/app/events") -> k.reihe("appEvents").put(b).let { null }
            passt("GET import/medications/intakes/due") -> anstehend(k, q.getValue("hours").toLong())
            passt("POST import/health-connect/records") -> gesundheit(k, b)
            passt("DELETE import/health-connect") -> k.remove("healthConnect").let { null }
            passt("POST import/locations") -> b.liste("points").forEach { k.reihe("locations").put(it) }.let { null }
            passt("GET hydration/settings") -> k.objekt("hydrationSettings")
            passt("GET hydration/today") -> trinken(k)
            passt("GET devices") -> JSONArray(k.liste("devices").map { auswahl(it, "id", "name", "revoked", "tlsFingerprint") })
            passt("GET devices/*/local-access") -> auswahl(
                k.liste("devices").firstOrNull { it.optString("id") == w[0] && !it.optBoolean("revoked") }
                    ?: throw Abbruch(404, "Zentrale unbekannt"),
                "tlsFingerprint", "accessKey", "roomPinHash",
            )
            else -> throw Abbruch(404, "Nicht gefunden")
        }
    }

    private fun registriere(b: JSONObject): Any? {
        val email = b.optString("email").trim()
        val fehler = mutableMapOf<String, String>()
        if (!EMAIL.matches(email)) fehler["email"] = "Bitte eine gültige E-Mail-Adresse angeben"
        else if (email.lowercase() in konten) fehler["email"] = "Diese E-Mail-Adresse ist schon registriert"
        if (b.optString("password").length < 12) fehler["password"] = "Das Passwort braucht mindestens 12 Zeichen"
        if (b.optString("displayName").isBlank()) fehler["displayName"] = "Bitte einen Namen angeben"
        if (fehler.isNotEmpty()) throw Abbruch(422, PRUEFEN, fehler)
        konten[email.lowercase()] = JSONObject().put("email", email).put("password", b.getString("password"))
            .put("displayName", b.getString("displayName").trim()).put("timeZone", text(b, "timeZone"))
        return null
    }

    private fun ich(k: JSONObject) = auswahl(k, "email", "displayName")

    private fun messwert(k: JSONObject, b: JSONObject): JSONObject {
        val typ = b.optString("type")
        val einheit = EINHEITEN[typ] ?: throw Abbruch(422, PRUEFEN, mapOf("type" to "Unbekannte Messart"))
        if (b.optString("note").length > 500) throw Abbruch(422, PRUEFEN, mapOf("note" to "Höchstens 500 Zeichen"))
        return JSONObject().put("id", UUID.randomUUID().toString()).put("type", typ).put("value", b.get("value"))
            .put("value2", b.feld("value2")).put("unit", einheit).put("measuredAt", zeit(b, "measuredAt").toString())
            .put("source", "MANUAL").put("note", b.feld("note")).put("editable", true)
            .also { k.reihe("measurements").put(it) }
    }

    /**
     * Je Messart mit Werten der letzten 30 Tage der jüngste und die letzten 30 als Verlauf (ältere,
     * etwa die Körpergröße, fehlen), dazu die heutigen Einnahmen.
     */
    private fun uebersicht(k: JSONObject) = JSONObject()
        .put("vitals", JSONArray(k.liste("measurements").filter { zeit(it, "measuredAt").isAfter(Instant.now().minus(Duration.ofDays(30))) }
            .sortedBy { zeit(it, "measuredAt") }.groupBy { it.optString("type") }
            .map { (typ, werte) ->
                JSONObject().put("type", typ).put("latest", werte.last()).put("sparkline", JSONArray(werte.takeLast(30)
                    .map { JSONObject().put("t", it.getString("measuredAt")).put("v", it.get("value")) }))
            }))
        .put("dueIntakes", JSONArray(tag(k, LocalDate.now(zone(k)))))
        .put("sync", k.reihe("syncConnections"))

    /**
     * Die Einnahmen eines Tages: je Einnahmezeit der aktiven Medikamente eine (ohne Uhrzeit
     * ganztägig, ab Tagesbeginn), dazu Vermerke außerhalb des Plans; Vermerke setzen den Stand.
     */
    private fun tag(k: JSONObject, datum: LocalDate): List<JSONObject> {
        val zone = zone(k)
        val meds = k.liste("medications")
        val vermerke = k.liste("intakes")
        val geplant = meds.filter { it.optBoolean("active", true) }.flatMap { m ->
            m.liste("schedules").filter { gilt(m, it, datum) }.map { s ->
                Triple(m, s, (text(s, "timeOfDay")?.let { LocalTime.parse(it).atDate(datum) } ?: datum.atStartOfDay()).atZone(zone).toInstant())
            }
        }
        val ungeplant: List<Triple<JSONObject, JSONObject?, Instant>> = vermerke
            .filter { v -> LocalDate.ofInstant(zeit(v, "dueAt"), zone) == datum && geplant.none { vermerkt(v, it.first, it.third) } }
            .mapNotNull { v -> meds.firstOrNull { it.getString("id") == v.optString("medicationId") }?.let { Triple(it, null, zeit(v, "dueAt")) } }
        return (geplant + ungeplant).sortedBy { it.third }.map { (m, s, t) ->
            val v = vermerke.firstOrNull { vermerkt(it, m, t) }
            JSONObject().put("id", v?.get("id")).put("medicationId", m.get("id")).put("medicationName", m.optString("name"))
                .put("strength", m.opt("strength")).put("dose", s?.opt("dose")).put("doseUnit", s?.opt("doseUnit"))
                .put("dueAt", t.toString()).put("timeOfDay", s?.opt("timeOfDay"))
                .put("allDay", s != null && text(s, "timeOfDay") == null).put("scheduled", s != null)
                .put("asNeeded", m.optString("section") == "AS_NEEDED")
                .put("state", v?.getString("status") ?: "OPEN").put("takenAt", v?.opt("takenAt"))
        }
    }

    /** Gilt die Einnahmezeit am Tag: ab startDate, an den Wochentagen, in jeder intervalWeeks-ten Woche. */
    private fun gilt(m: JSONObject, s: JSONObject, d: LocalDate): Boolean {
        val ab = text(m, "startDate")?.let(LocalDate::parse) ?: LocalDate.EPOCH
        val tage = s.optJSONArray("weekdays")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
        return !d.isBefore(ab) && (tage.isEmpty() || d.dayOfWeek.name in tage) &&
            ChronoUnit.WEEKS.between(ab.with(DayOfWeek.MONDAY), d.with(DayOfWeek.MONDAY)) % s.optInt("intervalWeeks", 1) == 0L
    }

    private fun vermerkt(v: JSONObject, m: JSONObject, t: Instant) =
        v.optString("medicationId") == m.getString("id") && zeit(v, "dueAt") == t

    /** Offene geplante Einnahmen von heute bis [stunden] Stunden nach jetzt. */
    private fun anstehend(k: JSONObject, stunden: Long): JSONArray {
        val zone = zone(k)
        val bis = Instant.now().plus(Duration.ofHours(stunden))
        val tage = generateSequence(LocalDate.now(zone)) { it.plusDays(1) }.takeWhile { !it.isAfter(LocalDate.ofInstant(bis, zone)) }
        return JSONArray(tage.toList().flatMap { tag(k, it) }.filter {
            it.getString("state") == "OPEN" && it.getBoolean("scheduled") && !it.getBoolean("asNeeded") && !zeit(it, "dueAt").isAfter(bis)
        })
    }

    /** Vermerkt eine Einnahme (ersetzt einen früheren Vermerk derselben Fälligkeit). */
    private fun vermerke(k: JSONObject, b: JSONObject): JSONObject {
        val m = k.liste("medications").firstOrNull { it.getString("id") == b.optString("medicationId") }
            ?: throw Abbruch(404, "Medikament unbekannt")
        val t = zeit(b, "dueAt")
        val status = b.getString("status")
        require(status == "TAKEN" || status == "SKIPPED") { "status $status" }
        val v = k.reihe("intakes")
        v.objekte().filter { vermerkt(it, m, t) }.forEach { v.entferne(it.getString("id")) }
        return JSONObject().put("id", UUID.randomUUID().toString()).put("medicationId", m.getString("id"))
            .put("dueAt", t.toString()).put("status", status)
            .put("takenAt", if (status == "TAKEN") (text(b, "takenAt")?.let(Instant::parse) ?: Instant.now()).toString() else null)
            .also { v.put(it) }
    }

    private fun besuch(id: String, b: JSONObject): JSONObject {
        if (text(b, "visitDate") == null) throw Abbruch(422, PRUEFEN, mapOf("visitDate" to "Bitte ein Datum angeben"))
        if (text(b, "endDate")?.let { it < b.getString("visitDate") } == true) throw Abbruch(422, PRUEFEN, mapOf("endDate" to "Das Ende liegt vor dem Beginn"))
        return JSONObject().put("id", id).also { v -> BESUCHSFELDER.forEach { v.put(it, b.feld(it)) } }
    }

    /** Das Geräteobjekt im Konto; 409, wenn das Oximeter einem anderen Konto zugeordnet ist. */
    private fun geraet(k: JSONObject, serie: String): JSONObject {
        if (besitzer.getOrPut(serie) { k } !== k) throw Abbruch(409, "Das Gerät gehört zu einem anderen Konto")
        return k.objekt("oximetry").objekt(serie)
    }

    /** Nimmt eine Aufzeichnung an; eine schon bekannte Datei wird nicht neu angelegt. */
    private fun sitzung(k: JSONObject, b: JSONObject): JSONObject {
        val dateien = geraet(k, b.getString("deviceSerial")).objekt("files")
        val name = b.getString("fileName")
        dateien.optJSONObject(name)?.let { return JSONObject().put("created", false).put("session", it.getJSONObject("session")) }
        val s = Aufzeichnung.zusammenfassung(Base64.getDecoder().decode(b.getString("data")), ZoneId.of(b.getString("timeZone")))
            ?: throw Abbruch(422, "Die Datei ist keine lesbare Aufzeichnung")
        dateien.put(name, JSONObject().put("session", s).put("data", b.getString("data")))
        return JSONObject().put("created", true).put("session", s)
    }

    /** Health-Connect-Sätze nach id einfügen oder ersetzen und löschen; zählt neue und gelöschte. */
    private fun gesundheit(k: JSONObject, b: JSONObject): JSONObject {
        val hc = k.objekt("healthConnect")
        val neu = b.liste("records").count { r -> r.getString("id").let { id -> (!hc.has(id)).also { hc.put(id, r) } } }
        val weg = b.optJSONArray("deleted")?.let { a -> (0 until a.length()).count { hc.remove(a.getString(it)) != null } } ?: 0
        return JSONObject().put("inserted", neu).put("deleted", weg)
    }

    /** Der heutige Trinkstand aus den Einträgen und dem Tageslimit der Einstellungen (auch für den ZentraleServer). */
    internal fun trinken(k: JSONObject): JSONObject {
        val zone = zone(k)
        val heute = k.liste("hydrationEntries").filter { LocalDate.ofInstant(zeit(it, "occurredAt"), zone) == LocalDate.now(zone) }
        val getrunken = heute.filter { it.optString("kind") == "DRINK" && !it.optBoolean("voided") }
        val limit = k.objekt("hydrationSettings").optInt("dailyLimitMl")
        val summe = getrunken.sumOf { it.optInt("ml") }
        return JSONObject().put("dailyLimitMl", limit).put("totalMl", summe).put("remainingMl", maxOf(0, limit - summe))
            .put("timeZone", zone.id).put("lastDrinkAt", getrunken.maxOfOrNull { zeit(it, "occurredAt") }?.toString())
            .put("entries", JSONArray(heute))
    }

    private fun zone(k: JSONObject): ZoneId = text(k, "timeZone")?.let(ZoneId::of) ?: ZoneId.systemDefault()

    private companion object {
        const val PRUEFEN = "Bitte die markierten Felder prüfen"
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        val EINHEITEN = mapOf("SPO2" to "%", "PULSE" to "bpm", "BLOOD_PRESSURE" to "mmHg", "WEIGHT" to "kg", "HEIGHT" to "cm")
        val BESUCHSFELDER = listOf("kind", "visitDate", "visitTime", "endDate", "practitioner", "specialty", "reason", "notes")

        fun text(o: JSONObject, f: String): String? = if (o.isNull(f)) null else o.optString(f).ifBlank { null }
        fun zeit(o: JSONObject, f: String): Instant = Instant.parse(o.getString(f))
        fun auswahl(o: JSONObject, vararg felder: String) = JSONObject().also { n -> felder.forEach { n.put(it, o.opt(it)) } }
        fun JSONObject.feld(f: String): Any? = if (isNull(f)) null else get(f)
        fun JSONObject.liste(f: String) = (optJSONArray(f) ?: JSONArray()).objekte()
        fun JSONObject.reihe(f: String): JSONArray = optJSONArray(f) ?: JSONArray().also { put(f, it) }
        fun JSONObject.objekt(f: String): JSONObject = optJSONObject(f) ?: JSONObject().also { put(f, it) }
        fun JSONArray.objekte() = List(length()) { getJSONObject(it) }
        fun JSONArray.stelle(id: String) = objekte().indexOfFirst { it.optString("id") == id }.also { if (it < 0) throw Abbruch(404, "Nicht gefunden") }
        fun JSONArray.entferne(id: String): Any? = remove(stelle(id)).let { null }
    }
}

/**
 * Dateiformat einer Oximeter-Aufzeichnung (geteilt mit dem Oximeter-Stand-in): 14 ASCII-Ziffern
 * yyyyMMddHHmmss mit dem Beginn in Ortszeit, dann alle 4 Sekunden eine Probe aus 2 Bytes: SpO₂ in %
 * und Puls in bpm; 0xFF heißt ungültig.
 */
object Aufzeichnung {
    private val BEGINN = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

    /** startedAt (UTC), durationSeconds, spo2Avg und spo2Min der gültigen Proben; null bei unlesbarem Kopf. */
    fun zusammenfassung(daten: ByteArray, zone: ZoneId): JSONObject? {
        val beginn = runCatching { LocalDateTime.parse(String(daten, 0, 14, Charsets.US_ASCII), BEGINN) }.getOrNull() ?: return null
        val proben = (daten.size - 14) / 2
        val spo2 = List(proben) { daten[14 + 2 * it].toInt() and 0xFF }.filter { it != 0xFF }
        return JSONObject().put("startedAt", beginn.atZone(zone).toInstant().toString()).put("durationSeconds", proben * 4L)
            .put("spo2Avg", spo2.takeIf { it.isNotEmpty() }?.let { Math.round(it.average() * 10) / 10.0 })
            .put("spo2Min", spo2.minOrNull())
    }

    /** Baut eine Datei aus dem Beginn (Ortszeit des Geräts) und den Proben (SpO₂, Puls). */
    fun baue(beginn: LocalDateTime, proben: List<Pair<Int, Int>>): ByteArray =
        beginn.format(BEGINN).toByteArray(Charsets.US_ASCII) + proben.flatMap { listOf(it.first.toByte(), it.second.toByte()) }.toByteArray()
}

/** Start von Hand: `VitacareServerKt PORT SAATDATEI`. */
fun main(args: Array<String>) {
    val server = VitacareServer(JSONObject(File(args[1]).readText()), args[0].toInt())
    println("Vitacare-Server (Stand-in) auf ${server.adresse()}")
    Thread.currentThread().join()
}
