/*
 * Calls VitacareApi directly. A rejected registration surfaces as VitacareApi.Fehler with status,
 * message and per-field messages, and pruefe without a stored key fails with 401.
 */
package de.valvolia.vitacare

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** VitacareApi: Fehler des Servers mit Meldung und Feldern, 401 ohne Schlüssel. */
class VitacareApiTest : AblaufTest() {

    @Test fun fehlerTraegtMeldungUndFelder() {
        val e = assertThrows(VitacareApi.Fehler::class.java) { VitacareApi.registriere(context, "erika@example.org", "kurz", " ") }
        assertEquals(422 to "Bitte die markierten Felder prüfen", e.status to e.message)
        assertEquals(setOf("email", "password", "displayName"), e.felder.keys)
        assertEquals("Diese E-Mail-Adresse ist schon registriert", e.felder["email"])
    }

    @Test fun ohneSchluessel401OhneNetz() {
        server.stop()
        // The server is stopped first, so this 401 cannot come from a server reply.
        val e = assertThrows(VitacareApi.Fehler::class.java) { VitacareApi.pruefe(context) }
        assertEquals(401 to "Nicht angemeldet", e.status to e.message)
    }
}
