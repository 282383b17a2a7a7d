/*
 * Tests Zentrale against a local ZentraleServer built on a VitacareServer seeded from
 * stubs/seed.json. It checks two things: how HTTP failures become Zentrale.Fehler with a status
 * and a message, and that TLS is accepted only when the server certificate matches the given
 * fingerprint. Each call builds a fresh Zentrale through zentrale(), overriding the base address,
 * the fingerprint or the access key. Both servers are stopped after every test.
 */
package de.valvolia.vitacare.trink

import java.io.File
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import stubs.VitacareServer
import stubs.ZentraleServer

/** Zentrale gegen den Stand-in: Fehlerabbildung und der feste Fingerabdruck. */
class ZentraleTest {

    private val vitacare = VitacareServer(JSONObject(File("stubs/seed.json").readText()))
    private val hub = ZentraleServer(vitacare, vitacare.konten.getValue("erika@example.org"), "4711")
    /**
     * Access key of the account's first device, used by zentrale() unless a test passes another
     * one.
     */
    private val schluessel = vitacare.konten.getValue("erika@example.org").getJSONArray("devices").getJSONObject(0).getString("accessKey")

    private fun zentrale(basis: String = hub.adresse(), fp: String = hub.fingerabdruck, key: String = schluessel) = Zentrale(basis, fp, key)

    /**
     * Stops the hub first, then the VitacareServer it was constructed on.
     */
    @After fun stop() {
        hub.stop()
        vitacare.stop()
    }

    @Test
    fun fehlerMitDerMeldungDerZentraleSonstMitDemStatus() {
        // The correct PIN must pass without throwing, so the failure that follows comes from the
        // wrong PIN alone.
        zentrale().pruefePin("4711")
        val pin = assertThrows(Zentrale.Fehler::class.java) { zentrale().pruefePin("1234") }
        assertEquals(401 to "Der Zimmer-PIN ist falsch.", pin.status to pin.message)
        // An unknown path under /alt gives a 404 with no message from the Zentrale, so Fehler
        // falls back to the generic text naming the HTTP status.
        val ohneMeldung = assertThrows(Zentrale.Fehler::class.java) { zentrale(basis = hub.adresse() + "/alt").hebeAuf("e1") }
        assertEquals(404 to "Die Zentrale antwortet mit HTTP 404", ohneMeldung.status to ohneMeldung.message)
        // An unknown access key makes folge fail with status 401.
        assertEquals(401, assertThrows(Zentrale.Fehler::class.java) { zentrale(key = "alt").folge {} }.status)
    }

    @Test
    fun nurDasZertifikatMitDemFingerabdruck() {
        // The fingerprint comparison ignores letter case, so the uppercased hex still connects.
        zentrale(fp = hub.fingerabdruck.uppercase()).pruefePin("4711")
        assertThrows(SSLHandshakeException::class.java) { zentrale(fp = "0".repeat(64)).pruefePin("4711") }
        // With an empty certificate chain there is nothing to compare, and FesterFingerabdruck
        // throws CertificateException directly.
        assertThrows(CertificateException::class.java) { FesterFingerabdruck(hub.fingerabdruck).checkServerTrusted(emptyArray(), "EC") }
    }
}
