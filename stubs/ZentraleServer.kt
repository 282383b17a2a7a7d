/*
 * Stand-in für die Zentrale im Zimmer (das Gerät, das trink/Zentrale.kt anspricht), nur für Tests
 * und lokale Läufe: HTTPS auf 127.0.0.1 mit einem beim Start selbst signierten Zertifikat, dazu
 * /api/stream (SSE), /api/login, /api/entries und /api/entries/{id}/adjust bzw. /void. Sie teilt
 * den Speicher mit dem VitacareServer: Ihr Tag sind die heutigen hydrationEntries und das Limit
 * des Kontos, und sie trägt ihren Fingerabdruck, Zugangsschlüssel und den Argon2id-Hash des
 * Zimmer-PINs in das erste der devices des Kontos ein. Nach jeder Änderung sendet sie den neuen Stand,
 * und alle 30 s eine Kommentarzeile, damit die Lesezeit der App (60 s) nicht abläuft.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.OutputStream
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Base64
import java.util.Date
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.timer
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.json.JSONArray
import org.json.JSONObject

/** Die Zentrale des Kontos [konto] im [vitacare]; ohne [pin] ist kein Zimmer-PIN gesetzt. */
class ZentraleServer(private val vitacare: VitacareServer, private val konto: JSONObject, private val pin: String?) {

    private val paar = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val zertifikat = selbstSigniert()

    /** SHA-256 des Zertifikats (DER) als Hex in Kleinbuchstaben, wie Vitacare ihn führt. */
    val fingerabdruck: String = MessageDigest.getInstance("SHA-256").digest(zertifikat.encoded).joinToString("") { "%02x".format(it) }

    private val schluessel = UUID.randomUUID().toString()

    /** Die offenen SSE-Ströme. */
    private val stroeme = mutableListOf<OutputStream>()

    /** Hält die offenen Ströme mit einer Kommentarzeile alle 30 s am Leben. */
    private val lebenszeichen = timer(daemon = true, initialDelay = 30_000, period = 30_000) {
        synchronized(vitacare) { schreibe(": lebt\n") }
    }

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val port: Int get() = server.address.port

    init {
        val kennwort = "zentrale".toCharArray()
        val ablage = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("zentrale", paar.private, kennwort, arrayOf(zertifikat)) }
        val km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ablage, kennwort) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(km.keyManagers, null, null) })
        synchronized(vitacare) {
            konto.getJSONArray("devices").getJSONObject(0).put("tlsFingerprint", fingerabdruck)
                .put("accessKey", schluessel).put("roomPinHash", pin?.let(::hash))
            konto.optJSONObject("hydrationSettings")?.put("roomPinSet", pin != null)
        }
        server.createContext("/api/") { synchronized(vitacare) { bearbeite(it) } }
        server.start()
    }

    fun adresse() = "https://127.0.0.1:$port"

    fun stop() {
        lebenszeichen.cancel()
        synchronized(vitacare) { stroeme.forEach { runCatching { it.close() } } }
        server.stop(0)
    }

    private class Abbruch(val status: Int, meldung: String) : Exception(meldung)

    private fun bearbeite(ex: HttpExchange) {
        val weg = ex.requestURI.path.removePrefix("/api/").split("/")
        try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val b = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (weg != listOf("login") && ex.requestHeaders.getFirst("Authorization") != "Bearer $schluessel") {
                throw Abbruch(401, "Unbekannter Zugangsschlüssel")
            }
            when {
                ex.requestMethod == "GET" && weg == listOf("stream") -> {
                    ex.responseHeaders.add("Content-Type", "text/event-stream")
                    ex.sendResponseHeaders(200, 0)
                    stroeme += ex.responseBody
                    sende()
                    return
                }
                ex.requestMethod != "POST" -> throw Abbruch(404, "Nicht gefunden")
                weg == listOf("login") -> if (b.optString("pin") != pin) throw Abbruch(401, "Der Zimmer-PIN ist falsch.")
                weg == listOf("entries") -> trage(b)
                weg.size == 3 && weg[0] == "entries" && weg[2] == "adjust" -> eintrag(weg[1]).put("ml", b.getInt("ml")).put("adjusted", true)
                weg.size == 3 && weg[0] == "entries" && weg[2] == "void" -> eintrag(weg[1]).put("voided", true)
                else -> throw Abbruch(404, "Nicht gefunden")
            }
            ex.sendResponseHeaders(204, -1)
            ex.close()
            if (weg != listOf("login")) sende()
        } catch (e: Exception) {
            val bytes = JSONObject().put("message", if (e is Abbruch) e.message else "Ungültige Anfrage: ${e.message}").toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders((e as? Abbruch)?.status ?: 400, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    private fun eintraege(): JSONArray = konto.optJSONArray("hydrationEntries") ?: JSONArray().also { konto.put("hydrationEntries", it) }

    private fun objekte(a: JSONArray?) = List(a?.length() ?: 0) { a!!.getJSONObject(it) }

    private fun eintrag(id: String): JSONObject =
        objekte(eintraege()).firstOrNull { it.optString("id") == id && !it.optBoolean("voided") } ?: throw Abbruch(404, "Eintrag unbekannt")

    private fun getraenke() = objekte(konto.optJSONObject("hydrationSettings")?.optJSONArray("beverages")).filter { it.optBoolean("active", true) }

    /** Ein Nachtrag aus der App: Getränk, Menge und Zeitpunkt. */
    private fun trage(b: JSONObject) {
        val g = getraenke().firstOrNull { it.optString("id") == b.optString("beverageId") } ?: throw Abbruch(404, "Getränk unbekannt")
        eintraege().put(
            JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "DRINK").put("voided", false)
                .put("beverageName", g.optString("name")).put("icon", g.optString("icon", "GLASS")).put("ml", b.getInt("ml"))
                .put("occurredAt", Instant.parse(b.getString("occurredAt")).toString()).put("source", "APP").put("adjusted", false),
        )
    }

    /** Der Stand, wie ihn /api/stream als `event: state` sendet. */
    private fun stand(): JSONObject {
        val bereit = konto.has("hydrationSettings")
        val tag = vitacare.trinken(konto)
        val gezaehlt = objekte(tag.getJSONArray("entries")).filter { it.optString("kind") == "DRINK" && !it.optBoolean("voided") }
            .sortedBy { it.getString("occurredAt").let(Instant::parse) }
        return JSONObject().put("ready", bereit).put("now", Instant.now().toString()).put("timeZone", tag.get("timeZone"))
            .put("totalMl", tag.getInt("totalMl")).put("limitMl", tag.getInt("dailyLimitMl")).put("remainingMl", tag.getInt("remainingMl"))
            .put("limitReached", tag.getInt("dailyLimitMl") in 1..tag.getInt("totalMl")).put("lastCountedAt", tag.opt("lastDrinkAt"))
            .put("entries", JSONArray(gezaehlt.map { e ->
                JSONObject().put("id", e.get("id")).put("name", e.opt("beverageName")).put("icon", e.opt("icon")).put("ml", e.optInt("ml"))
                    .put("occurredAt", e.get("occurredAt")).put("source", e.opt("source")).put("adjusted", e.optBoolean("adjusted"))
            }))
            .put("beverages", JSONArray(getraenke().map { g ->
                JSONObject().put("id", g.get("id")).put("name", g.opt("name")).put("ml", g.optInt("ml")).put("icon", g.opt("icon"))
            }))
    }

    /** Schickt den Stand an alle offenen Ströme. */
    private fun sende() = schreibe("event: state\ndata: ${stand()}\n\n")

    /** Schreibt [text] in alle offenen Ströme; abgerissene fallen weg. */
    private fun schreibe(text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        stroeme.removeAll { s -> runCatching { s.write(bytes); s.flush() }.isFailure }
    }

    /** Argon2id im PHC-Format, wie Vitacare ihn als roomPinHash ausgibt. */
    private fun hash(pin: String): String {
        val salz = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val roh = ByteArray(32)
        Argon2BytesGenerator().apply {
            init(Argon2Parameters.Builder(Argon2Parameters.ARGON2_id).withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withMemoryAsKB(4_096).withIterations(2).withParallelism(1).withSalt(salz).build())
        }.generateBytes(pin.toByteArray(Charsets.UTF_8), roh)
        val b64 = Base64.getEncoder().withoutPadding()
        return "\$argon2id\$v=19\$m=4096,t=2,p=1\$${b64.encodeToString(salz)}\$${b64.encodeToString(roh)}"
    }

    /** Ein selbst signiertes Zertifikat (X.509 v1, ECDSA P-256) für „CN=Zentrale“, ein Jahr gültig. */
    private fun selbstSigniert(): X509Certificate {
        val name = X500Name("CN=Zentrale")
        val verfahren = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
        val jetzt = System.currentTimeMillis()
        val tbs = V1TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(jetzt))
            setIssuer(name)
            setSubject(name)
            setStartDate(Time(Date(jetzt - 60_000)))
            setEndDate(Time(Date(jetzt + 365 * 86_400_000L)))
            setSignature(verfahren)
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(paar.public.encoded))
        }.generateTBSCertificate()
        val unterschrift = Signature.getInstance("SHA256withECDSA").run { initSign(paar.private); update(tbs.encoded); sign() }
        val der = DERSequence(arrayOf(tbs, verfahren, DERBitString(unterschrift))).encoded
        return CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
    }
}
