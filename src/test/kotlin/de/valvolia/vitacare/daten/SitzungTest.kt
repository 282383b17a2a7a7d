/*
 * Runs Sitzung.abmelden against the test server from AblaufTest, after setting up a logged-in
 * account with a registered device serial, a stored interval of 30 and Einnahmen switched on. It
 * checks that logout frees the device and revokes the key on the server, switches Einnahmen off,
 * and clears key, serial and account locally. The server address and the interval are kept.
 */
package de.valvolia.vitacare.daten

import de.valvolia.vitacare.AblaufTest
import de.valvolia.vitacare.Einnahmen
import de.valvolia.vitacare.Speicher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sitzung.abmelden: erst Hintergrund aus, dann Gerät frei und Schlüssel widerrufen, dann lokal löschen. */
class SitzungTest : AblaufTest() {

    @Test fun abmeldenGibtFreiUndWiderruftVorDemLoeschen() = runBlocking {
        angemeldet()
        server.besitzer["O2R-12345"] = konto
        Speicher.merkeSeriennummer(context, "O2R-12345")
        Speicher.merkeTakt(context, 30)
        Einnahmen.schalte(context, true)
        assertTrue(Sitzung.abmelden(context))
        assertTrue(server.besitzer.isEmpty() && server.schluessel.isEmpty())
        assertFalse(Einnahmen.an(context))
        assertNull(Speicher.schluessel(context) ?: Speicher.seriennummer(context) ?: Speicher.konto(context))
        assertEquals(server.adresse() to 30, Speicher.server(context) to Speicher.takt(context))
    }
}
