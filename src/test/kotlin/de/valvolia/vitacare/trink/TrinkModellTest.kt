/*
 * Drives TrinkModell.pruefePin with no hub reachable, using the room PIN hash on the account's
 * first device. Before login the check fails with a message that the PIN is not known yet. After
 * login a correct PIN grants only NUR_BEENDEN, wrong ones are rejected, and the fifth failure in a
 * row locks out even the correct PIN.
 */
package de.valvolia.vitacare.trink

import de.valvolia.vitacare.AblaufTest
import de.valvolia.vitacare.trink.TrinkModell.Freigabe
import de.valvolia.vitacare.trink.TrinkModell.PinErgebnis
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Der PIN ohne Zentrale: lokal gegen den Argon2id-Hash aus Vitacare, mit der Sperre nach fünf Fehlern. */
class TrinkModellTest : AblaufTest() {

    private fun pin(pin: String) = runBlocking { TrinkModell(context).pruefePin(pin) }

    @Test fun ohneZentraleLokalGegenDenHashMitSperre() {
        // PIN „4711“ (wie in ZimmerPinTest).
        konto.getJSONArray("devices").getJSONObject(0)
            .put("roomPinHash", "\$argon2id\$v=19\$m=32,t=1,p=4\$emltbWVyLTEyLXNhbHo\$7IaX9fo10qPPPor4wFuHpw")
        assertEquals(
            "Die Zentrale ist nicht erreichbar, und die App kennt den PIN noch nicht. Sie holt ihn aus Vitacare, sobald Internet da ist.",
            pin("4711").meldung,
        )
        angemeldet()
        assertEquals(PinErgebnis(Freigabe.NUR_BEENDEN, null), pin("4711"))
        repeat(4) { assertEquals(PinErgebnis(null, "Der PIN stimmt nicht."), pin("1234")) }
        // Ein richtiger PIN setzt die Zählung zurück.
        assertEquals(Freigabe.NUR_BEENDEN, pin("4711").freigabe)
        // Four more failures after the reset, so the next one is the fifth and triggers the lock.
        repeat(4) { pin("1234") }
        val gesperrt = PinErgebnis(null, "Zu viele Fehlversuche. Bitte in 15 Minuten erneut versuchen.")
        assertEquals(gesperrt, pin("1234"))
        assertEquals(gesperrt, pin("4711"))
    }
}
