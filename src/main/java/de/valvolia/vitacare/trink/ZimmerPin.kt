/*
 * Checks a PIN against a stored Argon2id hash string: zerlege splits and validates the PHC text,
 * then passt recomputes the hash from the PIN with the parsed costs and salt and compares it with
 * the stored hash. Any format problem makes zerlege return null and passt return false instead of
 * throwing.
 */
package de.valvolia.vitacare.trink

import java.security.MessageDigest
import java.util.Base64

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * Prueft einen PIN gegen einen Argon2id-Hash im PHC-Format:
 * `$argon2id$v=19$m=…,t=…,p=…$<salz>$<hash>`.
 */
object ZimmerPin {

    /**
     * The output buffer takes the stored hash length, so both arrays always have the same size
     * when compared.
     */
    fun passt(pin: String, phc: String): Boolean {
        val teile = zerlege(phc) ?: return false
        val ziel = ByteArray(teile.hash.size)
        val generator = Argon2BytesGenerator()
        generator.init(
            Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(teile.version)
                .withMemoryAsKB(teile.speicherKb)
                .withIterations(teile.durchlaeufe)
                .withParallelism(teile.parallel)
                .withSalt(teile.salz)
                .build(),
        )
        // The PIN enters Argon2 as its UTF-8 bytes.
        generator.generateBytes(pin.toByteArray(Charsets.UTF_8), ziel)
        // MessageDigest.isEqual compares the two arrays without stopping at the first differing
        // byte.
        return MessageDigest.isEqual(ziel, teile.hash)
    }

    internal class Phc(
        val version: Int,
        val speicherKb: Int,
        val durchlaeufe: Int,
        val parallel: Int,
        val salz: ByteArray,
        val hash: ByteArray,
    )

    internal fun zerlege(phc: String): Phc? {
        /**
         * For example "$argon2id$v=19$m=65536,t=3,p=4$S$H" splits into "", "argon2id", "v=19",
         * "m=65536,t=3,p=4", "S", "H".
         */
        val stuecke = phc.split('$')
        // Nach dem fuehrenden $ sind es sechs Teile: leer, Verfahren, Version, Satz, Salz, Hash.
        if (stuecke.size != 6 || stuecke[0].isNotEmpty() || stuecke[1] != "argon2id") return null
        val version = stuecke[2].removePrefix("v=").toIntOrNull() ?: return null
        /**
         * 0x13 and 0x10 are the Argon2 versions 19 and 16.
         */
        if (version != 0x13 && version != 0x10) return null

        /**
         * A part without '=' becomes both key and value text; a non-numeric value maps to null and
         * is rejected below; for repeated keys the last one wins.
         */
        val werte = stuecke[3].split(',').associate { it.substringBefore('=') to it.substringAfter('=').toIntOrNull() }
        val speicher = werte["m"] ?: return null
        val zeit = werte["t"] ?: return null
        val parallel = werte["p"] ?: return null
        // Nur plausible Kostenwerte annehmen, damit ein PHC nicht beliebig viel Speicher oder Zeit verlangt.
        if (speicher !in 8..262_144 || zeit !in 1..10 || parallel !in 1..16) return null
        /**
         * At least 8 KiB per lane, so p=4 needs m of 32 or more.
         */
        if (speicher < 8 * parallel) return null

        val decoder = Base64.getDecoder()
        /**
         * The basic decoder accepts missing padding; invalid characters throw and are turned into
         * null here.
         */
        val salz = runCatching { decoder.decode(stuecke[4]) }.getOrNull() ?: return null
        val hash = runCatching { decoder.decode(stuecke[5]) }.getOrNull() ?: return null
        // Salz mindestens 8 Bytes, Hash 16 bis 64 Bytes.
        if (salz.size < 8 || hash.size !in 16..64) return null
        return Phc(version, speicher, zeit, parallel, salz, hash)
    }
}
