/*
 * Checks ZimmerPin against Argon2id hashes in PHC string form. passt verifies a PIN against a
 * whole string. zerlege parses such a string into version, memory cost, passes, parallelism, salt
 * and hash, or returns null. phc() builds a valid string whose fields can be overridden one at a
 * time, so most rejection cases differ from an accepted input in a single field.
 */
package de.valvolia.vitacare.trink

import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ZimmerPinTest {

    // Testvektor der Argon2-Referenzimplementierung (Argon2id, v=19, t=2, m=64 MiB, p=1).
    private val referenz = "\$argon2id\$v=19\$m=65536,t=2,p=1\$c29tZXNhbHQ\$CTFhFdXPJO1aFaMaO6Mm5c8y7cJHAph8ArZWb2GRPPc"

    // Mit der Referenzimplementierung (argon2-cffi) erzeugt: PIN "4711", Salz "zimmer-12-salz".
    private val salz = "emltbWVyLTEyLXNhbHo"
    /**
     * A hash with version 16 (0x10), which passt still verifies, so both Argon2 versions are
     * accepted.
     */
    private val v16 = "\$argon2id\$v=16\$m=32,t=1,p=4\$$salz\$H5rDgnfVeNhj6nse5flDpA"
    /**
     * The defaults give a string that zerlege accepts and that matches PIN 4711; each parameter
     * replaces exactly one PHC field.
     */
    private fun phc(kosten: String = "m=32,t=1,p=4", s: String = salz, hash: String = "7IaX9fo10qPPPor4wFuHpw", v: String = "v=19") =
        "\$argon2id\$$v\$$kosten\$$s\$$hash"

    @Test
    fun passtGegenReferenzwerte() {
        // The published vector checks the algorithm itself; the capitalised Password failing shows
        // that case matters.
        assertTrue(ZimmerPin.passt("password", referenz))
        assertFalse(ZimmerPin.passt("Password", referenz))
        assertTrue(ZimmerPin.passt("4711", phc()))
        assertFalse(ZimmerPin.passt("4712", phc()))
        assertTrue(ZimmerPin.passt("4711", v16))
        // Text that does not parse yields false rather than an exception.
        assertFalse(ZimmerPin.passt("4711", "kein phc"))
    }

    @Test
    fun zerlegeLiestDieTeile() {
        val p = ZimmerPin.zerlege(phc())!!
        // Version 19 comes out as 0x13, and the memory cost stays in KiB exactly as written after
        // m=.
        assertEquals(listOf(0x13, 32, 1, 4), listOf(p.version, p.speicherKb, p.durchlaeufe, p.parallel))
        assertArrayEquals("zimmer-12-salz".toByteArray(), p.salz)
        assertEquals(16, p.hash.size)
        assertEquals(0x10, ZimmerPin.zerlege(v16)?.version)
        // A 64-byte hash is still accepted; 65 bytes is rejected below.
        assertNotNull(ZimmerPin.zerlege(phc(hash = Base64.getEncoder().encodeToString(ByteArray(64)))))
    }

    @Test
    fun zerlegeWeistUngueltigesAb() {
        // Each entry breaks one rule: the argon2i variant, extra text before or after, version 18,
        // memory of 262145 or 31 KiB, 11 passes, parallelism 17, a missing or non-numeric cost, a
        // 4-byte salt, invalid Base64, or a hash of 15 or 65 bytes.
        val ungueltig = listOf(
            phc().replace("argon2id", "argon2i"),
            "x" + phc(),
            phc() + "\$mehr",
            phc(v = "v=18"),
            phc("m=262145,t=1,p=4"),
            phc("m=32,t=11,p=4"),
            phc("m=262144,t=1,p=17"),
            phc("m=31,t=1,p=4"),
            phc("m=32,p=4"),
            phc("m=32,t=x,p=4"),
            phc(s = "c2FsdA"), // "salt", 4 Byte
            phc(s = "!!!!"),
            phc(hash = Base64.getEncoder().encodeToString(ByteArray(15))),
            phc(hash = Base64.getEncoder().encodeToString(ByteArray(65))),
        )
        // The string itself is the assertion message, so a failure names the entry that was
        // wrongly accepted.
        ungueltig.forEach { assertNull(it, ZimmerPin.zerlege(it)) }
    }
}
