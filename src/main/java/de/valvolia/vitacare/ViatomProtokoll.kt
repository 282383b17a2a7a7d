/*
 * Builds and parses the binary frames of the O2Ring-family protocol, with no Android dependencies.
 * Outgoing commands go through rahmen, which writes the header, the payload and a CRC-8 from crc8;
 * dateiname and uhrzeit produce payloads for it. Incoming chunks are fed to a Zusammensetzer,
 * which keeps unconsumed bytes between calls, resynchronises on 0x55 and returns complete Antwort
 * frames flagged by checksum. Their payloads are then interpreted by info, liveWert or
 * dateigroesse, and median condenses lists of readings.
 */
package de.valvolia.vitacare

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Die **Binärsprache der O2Ring-Familie** — reines Framing, ohne Android.
 *
 * Befehle sind kurze **Binärrahmen**, gesichert mit **CRC-8**.
 *
 * ```
 * AA | CMD (1) | CMD.^0xFF (1) | Blocknr (2, LE) | NutzlastLänge (2, LE) | Daten | CRC8
 * ^~~~~~~~⌄~~~~~~~~~~~~~~~~~~~~~~⌄~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~⌄~~~~~~~~~~~~
 *          Befehl                                                       über alles davor
 * ```
 *
 * Antworten beginnen mit `0x55`; das dritte Byte ist die Negation des zweiten.
 * Schlägt diese Probe fehl, wird der Rahmen nicht ausgewertet.
 */
internal object ViatomProtokoll {

    // --- Befehle (erstes CMD-Byte auf der Leitung) ---
    const val DATEI_OEFFNEN = 0x03
    const val DATEI_LESEN = 0x04
    const val DATEI_SCHLIESSEN = 0x05
    const val INFO = 0x14
    const val EINSTELLEN = 0x16
    const val LIVE = 0x17

    // --- Dienst und Leitungen ---
    val DIENST: UUID = UUID.fromString("14839ac4-7d7e-415c-9a42-167340cf2339")
    val SCHREIBEN: UUID = UUID.fromString("8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3")
    val MELDEN: UUID = UUID.fromString("0734594a-a8e7-4b1a-a6b1-cd5243059a57")
    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor, which is written to
     * switch notifications on.
     */
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** Bluetooth-Namensmuster der Geräte, denen wir uns anbieten. */
    const val NAMENSMUSTER = "^(Band-WU|Checkme|O2Ring|O2 |Oxy|SleepU|SleepO2|WearO2|KidsO2|BabyO2).*"

    /** Menschenlesbares Modell aus dem Bluetooth-Namen (für den Anzeigenamen). */
    fun modell(bluetoothName: String?): String {
        // A null or whitespace-only name becomes empty here, so the else branch falls back to the
        // generic label; any other name is returned trimmed.
        val s = bluetoothName?.trim().orEmpty()
        return when {
            s.startsWith("Band-WU") -> "Checkme O2 Ultra"
            else -> s.ifEmpty { "Pulsoximeter" }
        }
    }

    /** CRC-8 (Polynom `0x07`, Anfang `0x00`) über die ersten [laenge] Byte. */
    fun crc8(daten: ByteArray, laenge: Int = daten.size): Int {
        var crc = 0
        for (i in 0 until laenge) {
            // The byte is masked to 0..255 so that a negative Kotlin byte does not sign-extend
            // into the register.
            crc = crc xor (daten[i].toInt() and 0xff)
            repeat(8) {
                // This shifts MSB-first and XORs in 0x07 when the top bit was set; the mask keeps
                // eight bits. For example, the single byte 0x01 yields 0x07 after its eight
                // shifts.
                crc = if (crc and 0x80 != 0) ((crc shl 1) xor 0x07) and 0xff else (crc shl 1) and 0xff
            }
        }
        return crc
    }

    // ---------------------------------------------------------------------
    // Befehle bauen
    // ---------------------------------------------------------------------

    /**
     * Rahmt ein Befehls-Paket: Kopfzeile, Nutzlast, CRC.
     *
     * @param block Blocknummer (little-endian in Byte 3 und 4).
     */
    fun rahmen(befehl: Int, block: Int = 0, nutzlast: ByteArray = ByteArray(0)): ByteArray {
        // Seven header bytes, the payload, then one CRC byte, so an empty payload gives an 8-byte
        // frame.
        val ausgabe = ByteArray(7 + nutzlast.size + 1)
        ausgabe[0] = 0xAA.toByte()
        ausgabe[1] = befehl.toByte()
        // The receiver checks this complement of the command byte, as Zusammensetzer does for
        // answers.
        ausgabe[2] = (befehl xor 0xFF).toByte()
        // Only the low 16 bits of the block are sent, little-endian: block 0x0102 becomes bytes 02
        // 01.
        ausgabe[3] = (block and 0xFF).toByte()
        ausgabe[4] = (block shr 8 and 0xFF).toByte()
        // The payload length is also 16-bit little-endian; a 16-byte payload is written as 10 00.
        ausgabe[5] = (nutzlast.size and 0xFF).toByte()
        ausgabe[6] = (nutzlast.size shr 8 and 0xFF).toByte()
        nutzlast.copyInto(ausgabe, 7)
        // The CRC covers the whole header as well as the payload, and excludes only its own slot.
        ausgabe[ausgabe.size - 1] = crc8(ausgabe, ausgabe.size - 1).toByte()
        return ausgabe
    }

    /** Dateiname als Nutzlast: ASCII mit abschließendem Nullbyte. */
    fun dateiname(name: String): ByteArray = name.toByteArray(Charsets.US_ASCII) + byteArrayOf(0)

    /** Die Uhr stellen: `{"SetTIME":"jjjj-mm-tt,hh:mm:ss"}`. */
    fun uhrzeit(jetzt: LocalDateTime): ByteArray {
        // JSONObject escapes the text, and the formatter puts a comma between the date and the
        // time.
        val text = JSONObject().put("SetTIME", jetzt.format(UHRZEIT)).toString()
        return text.toByteArray(Charsets.US_ASCII)
    }

    /**
     * The same pattern parses CurTIME in info, so setting and reading the clock share one format.
     */
    private val UHRZEIT = DateTimeFormatter.ofPattern("yyyy-MM-dd,HH:mm:ss")

    // ---------------------------------------------------------------------
    // Antworten auseinandernehmen
    // ---------------------------------------------------------------------

    /** Ein fertig zusammengesetzter Antwort-Rahmen. */
    class Antwort(
        val status: Int,
        val block: Int,
        val nutzlast: ByteArray,
        val pruefsummeOk: Boolean,
    )

    /**
     * Setzt Antwort-Rahmen aus eintreffenden Stücken zusammen.
     *
     * Ein Rahmen kann über mehrere Stücke verteilt ankommen; darum wird gepuffert,
     * bis er vollständig ist.
     */
    class Zusammensetzer {
        // Holds bytes not yet consumed as a complete frame; it survives between fuege calls.
        private var puffer = ByteArray(0)

        // Appends the chunk and extracts every complete frame now available; a trailing partial
        // frame stays buffered, and the list may be empty.
        fun fuege(stueck: ByteArray): List<Antwort> {
            puffer += stueck
            val fertig = mutableListOf<Antwort>()
            while (true) {
                val start = puffer.indexOf(0x55.toByte())
                if (start < 0) {
                    // Without any 0x55 nothing buffered can begin a frame, so everything is
                    // dropped.
                    puffer = ByteArray(0) // kein Rahmenanfang in Sicht
                    break
                }
                // Leading bytes before the start marker are discarded.
                if (start > 0) puffer = puffer.copyOfRange(start, puffer.size)
                // The length field sits in bytes 5 and 6, so at least seven bytes are needed
                // before it can be read.
                if (puffer.size < 7) break // Kopfzeile noch unvollständig
                // Das dritte Byte ist die Negation des zweiten.
                if ((puffer[1].toInt() and 0xFF) xor 0xFF != (puffer[2].toInt() and 0xFF)) {
                    // Only the false 0x55 is dropped, so a genuine start byte later in the buffer
                    // is still found.
                    puffer = puffer.copyOfRange(1, puffer.size) // Scheintreffer weitergeschoben
                    continue
                }
                // Length bytes 10 00 give 16, so the frame totals 7 + 16 + 1 = 24 bytes.
                val nutzlastLaenge = (puffer[5].toInt() and 0xFF) or ((puffer[6].toInt() and 0xFF) shl 8)
                val gesamt = 7 + nutzlastLaenge + 1
                // The partial frame stays at the buffer front for the next call.
                if (puffer.size < gesamt) break // Rest noch nicht da

                val rahmen = puffer.copyOfRange(0, gesamt)
                // The frame leaves the buffer before its CRC is checked, so a corrupt frame is
                // still returned, marked by pruefsummeOk, and never rescanned.
                puffer = puffer.copyOfRange(gesamt, puffer.size)
                val inhalt = rahmen.copyOfRange(7, 7 + nutzlastLaenge)
                fertig += Antwort(
                    status = rahmen[1].toInt() and 0xFF,
                    block = (rahmen[3].toInt() and 0xFF) or ((rahmen[4].toInt() and 0xFF) shl 8),
                    nutzlast = inhalt,
                    pruefsummeOk = crc8(rahmen, rahmen.size - 1) == (rahmen[rahmen.size - 1].toInt() and 0xFF),
                )
            }
            return fertig
        }

        fun leere() {
            // Discards any partial frame, so the next chunk is scanned from scratch.
            puffer = ByteArray(0)
        }
    }

    // ---------------------------------------------------------------------
    // Nutzlasten deuten
    // ---------------------------------------------------------------------

    /** Geräteinfo (Befehl `0x14`): Dateiliste, Akkustand, Uhr, Seriennummer. */
    data class Info(
        val seriennummer: String?,
        val akku: Int?,
        val geraetezeit: LocalDateTime?,
        val dateien: List<String>,
    )

    /**
     * Deutet die Geräteinfo. Die Nutzlast enthält JSON zwischen der ersten `{`
     * und der letzten `}`; alles außerhalb wird übergangen.
     *
     * @throws IllegalArgumentException wenn keine Info darin steckt
     */
    fun info(nutzlast: ByteArray): Info {
        val text = String(nutzlast, Charsets.US_ASCII)
        val anfang = text.indexOf('{')
        val ende = text.lastIndexOf('}')
        /**
         * Both braces must exist in order; otherwise the payload holds no JSON object.
         */
        require(anfang >= 0 && ende > anfang) { "Leere Geräteinfo" }
        val json = JSONObject(text.substring(anfang, ende + 1))

        /**
         * optString yields an empty string for missing keys. An absent SN becomes null, CurBAT
         * keeps only its digits ("85%" gives 85), and an unparseable time becomes null. FileList
         * "a, b,," gives [a, b].
         */
        return Info(
            seriennummer = json.optString("SN").ifBlank { null },
            akku = json.optString("CurBAT").filter(Char::isDigit).toIntOrNull(),
            geraetezeit = runCatching { LocalDateTime.parse(json.optString("CurTIME"), UHRZEIT) }.getOrNull(),
            dateien = json.optString("FileList").split(',').map { it.trim() }.filter { it.isNotEmpty() },
        )
    }

    /** Ein Livebild (Befehl `0x17`). */
    data class LiveWert(
        /** Sauerstoffsättigung in %, `null` ohne Finger oder außerhalb 50–100. */
        val spo2: Int?,
        /** Pulsfrequenz in bpm, `null` ohne Finger oder außerhalb 25–250. */
        val puls: Int?,
        val akku: Int?,
        val bewegung: Int?,
        val fingerImSensor: Boolean,
    )

    /**
     * Deutet ein Livebild; die Nutzlast muss mindestens 12 Byte lang sein.
     *
     * @throws IllegalArgumentException wenn die Nutzlast zu kurz ist
     */
    fun liveWert(nutzlast: ByteArray): LiveWert {
        /**
         * Byte 11 is the highest index read, hence the minimum of 12.
         */
        require(nutzlast.size >= 12) { "Live-Antwort zu kurz (${nutzlast.size} Byte)" }
        fun at(i: Int) = nutzlast[i].toInt() and 0xFF
        val fingerImSensor = at(11) != 0 // Byte 11: Finger im Sensor

        /**
         * Given byte 0 = 97, byte 1 = 0 and byte 11 = 1, spo2 is 97 and puls is null; akku is
         * range-checked without regard to the finger, and bewegung is passed through raw.
         */
        return LiveWert(
            spo2 = at(0).takeIf { fingerImSensor && it in 50..100 },
            puls = at(1).takeIf { fingerImSensor && it in 25..250 },
            akku = at(7).takeIf { it in 0..100 },
            bewegung = at(9),
            fingerImSensor = fingerImSensor,
        )
    }

    /** Dateigröße aus den ersten vier Byte der Nutzlast (little-endian). */
    fun dateigroesse(nutzlast: ByteArray): Long? {
        // Fewer than four bytes cannot hold a size.
        if (nutzlast.size < 4) return null
        var groesse = 0L
        // The masked Long avoids sign extension: bytes 00 10 00 00 give 4096, and FF FF FF FF
        // gives 4294967295 rather than -1.
        for (i in 0..3) groesse = groesse or ((nutzlast[i].toLong() and 0xFF) shl (8 * i))
        return groesse
    }

    /** Median; bei gerader Anzahl der gerundete Mittelwert der beiden mittleren Werte. */
    fun median(werte: List<Int>): Int? {
        if (werte.isEmpty()) return null
        val sortiert = werte.sorted()
        // For [3, 1, 4, 2] sorted to [1, 2, 3, 4], mitte is 2, and (2 + 3) / 2.0 = 2.5 rounds to
        // 3; for [5, 1, 9] the result is sortiert[1] = 5.
        val mitte = sortiert.size / 2
        return if (sortiert.size % 2 == 1) sortiert[mitte]
        else ((sortiert[mitte - 1] + sortiert[mitte]) / 2.0).roundToInt()
    }
}
