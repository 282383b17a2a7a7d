/*
 * Connects to a pulse oximeter over Bluetooth Low Energy and runs request/response commands on it.
 * verbinde opens the GATT link and runs richteEin, which waits for the connection, asks for a
 * larger MTU, finds the service and switches on notifications. Every GATT callback becomes an
 * event in one unlimited channel, and warte is the only reader of that channel. anfrage writes a
 * frame in chunks and gathers the reply from notifications through the shared zusammensetzer and
 * fertige queue. Only one request may run at a time, and only after setup has succeeded.
 */
package de.valvolia.vitacare

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.io.Closeable
import java.time.LocalDateTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Verbindung zum Pulsoximeter über Bluetooth Low Energy (Viatom-Protokoll).
 *
 * Alle Rückrufe des GATT-Stapels laufen als Ereignisse über einen Kanal. close() trennt die
 * Verbindung, gibt den GATT-Client frei und schließt den Kanal.
 */
class Oximeter private constructor(
    private val gatt: BluetoothGatt,
    private val ereignisse: Channel<Ereignis>,
) : Closeable {

    /** Ereignisse aus dem GATT-Rückruf. */
    sealed interface Ereignis {
        data class Verbindung(val status: Int, val zustand: Int) : Ereignis
        data class Mtu(val mtu: Int) : Ereignis
        data class Dienste(val status: Int) : Ereignis
        data class Deskriptor(val status: Int) : Ereignis
        data class Geschrieben(val status: Int) : Ereignis
        /**
         * This is a plain class rather than a data class, so two Daten events compare by identity
         * and not by the bytes they carry.
         */
        class Daten(val wert: ByteArray) : Ereignis
    }

    /**
     * Every failure reaches callers as this type; verbinde also wraps unexpected exceptions raised
     * during setup in it.
     */
    class Fehler(meldung: String) : Exception(meldung)

    /**
     * This state is shared by warte and anfrage and is reset at the start of every request.
     */
    private val zusammensetzer = ViatomProtokoll.Zusammensetzer()
    /**
     * This is only set once richteEin gets past service discovery, and verbinde hands out an
     * instance only after that has succeeded.
     */
    private lateinit var schreiben: BluetoothGattCharacteristic
    /**
     * An Mtu event replaces this with the MTU minus 3: a reply of 247 gives 244, and a failed
     * request, reported as 23, gives 20.
     */
    private var stueckgroesse = 20           // MTU 23 abzüglich Kopf
    /**
     * Complete replies wait here, including ones that arrive while warte is waiting for some other
     * kind of event.
     */
    private val fertige = ArrayDeque<ViatomProtokoll.Antwort>()

    // --- Aufbau --------------------------------------------------------------------------

    private suspend fun richteEin() {
        // The is T branch in warte comes first, so a disconnect event here only fails the
        // predicate, and waiting goes on until the 20 s timeout.
        withTimeout(VERBINDEN_MS) {
            warte<Ereignis.Verbindung> { it.zustand == BluetoothProfile.STATE_CONNECTED }
        }
        // Größere Stücke je Befehl beschleunigen den Abzug; wenn die MTU ablehnt, geht es eben langsamer.
        if (gatt.requestMtu(247)) {
            // runCatching swallows the timeout, so a missing MTU reply leaves the chunk size at
            // 20.
            runCatching { withTimeout(5_000) { warte<Ereignis.Mtu> { true }.also { stueckgroesse = it.mtu - 3 } } }
        }
        // The Dienste event's status is ignored; getService below decides whether discovery
        // worked.
        if (!gatt.discoverServices()) throw Fehler("Dienste des Geräts nicht lesbar.")
        withTimeout(10_000) { warte<Ereignis.Dienste> { true } }

        val dienst = gatt.getService(ViatomProtokoll.DIENST)
            ?: throw Fehler("Das Gerät spricht nicht das bekannte Viatom-Protokoll.")
        schreiben = dienst.getCharacteristic(ViatomProtokoll.SCHREIBEN) ?: throw Fehler("Schreibkanal fehlt.")
        val melden = dienst.getCharacteristic(ViatomProtokoll.MELDEN) ?: throw Fehler("Meldekanal fehlt.")

        // Enabling notifications takes both steps: the local switch here and the descriptor write
        // below.
        gatt.setCharacteristicNotification(melden, true)
        val einschalter = melden.getDescriptor(ViatomProtokoll.CCCD) ?: throw Fehler("Benachrichtigungen nicht einstellbar.")
        if (gatt.writeDescriptor(einschalter, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            != BluetoothGatt.GATT_SUCCESS
        ) throw Fehler("Benachrichtigungen nicht einschaltbar.")
        // No command is sent until the descriptor write has been confirmed.
        withTimeout(5_000) { warte<Ereignis.Deskriptor> { true } }
    }

    /** Wartet auf das nächste passende Ereignis vom Typ T; bricht ab, wenn die Verbindung abreißt,
     *  und setzt nebenbei eingehende Daten zusammen. */
    private suspend inline fun <reified T : Ereignis> warte(crossinline passt: (T) -> Boolean = { true }): T {
        // Events are consumed in arrival order. An event that does not match is dropped, except
        // that a disconnect aborts the wait and notification data is fed to the assembler.
        while (true) {
            // After close(), receive throws, which ends any wait still pending.
            when (val e = ereignisse.receive()) {
                is T -> if (passt(e)) return e
                is Ereignis.Verbindung -> if (e.zustand == BluetoothProfile.STATE_DISCONNECTED)
                    throw Fehler("Die Verbindung zum Gerät ist abgerissen.")
                is Ereignis.Daten -> fertige += zusammensetzer.fuege(e.wert)
                else -> {}
            }
        }
    }

    // --- Befehle -------------------------------------------------------------------------

    private suspend fun anfrage(befehl: Int, block: Int = 0, nutzlast: ByteArray = ByteArray(0)): ViatomProtokoll.Antwort {
        // Leftover fragments or surplus replies from an earlier request would otherwise be taken
        // as this request's reply.
        zusammensetzer.leere()
        fertige.clear()
        val rahmen = ViatomProtokoll.rahmen(befehl, block, nutzlast)

        // The 8 s limit covers every chunk and the reply together, not each step separately.
        withTimeoutOrNull(ANTWORT_MS) {
            // Schreibstück nach Schreibstück herausgeben, das nächste erst nach der Schreibbestätigung.
            for (off in rahmen.indices step stueckgroesse) {
                // For example, a 50-byte frame with a chunk size of 20 goes out as bytes 0–20,
                // 20–40 and 40–50.
                val chunk = rahmen.copyOfRange(off, minOf(rahmen.size, off + stueckgroesse))
                // Ist der Stapel gerade belegt, bis zu 20 Wiederholungen im Abstand von 25 ms.
                var versuche = 0
                while (gatt.writeCharacteristic(schreiben, chunk, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                    != BluetoothGatt.GATT_SUCCESS
                ) {
                    // A write that keeps being refused fails after 21 attempts, roughly half a
                    // second of 25 ms pauses.
                    if (++versuche > 20) throw Fehler("Das Gerät nimmt keine Befehle an.")
                    delay(25)
                }
                warte<Ereignis.Geschrieben> { true }
            }
            // The reply may already have come in during the write waits. If not, this predicate
            // feeds the data itself, because the is T branch catches Daten before warte's own
            // Daten branch.
            if (fertige.isEmpty()) warte<Ereignis.Daten> {
                fertige += zusammensetzer.fuege(it.wert)
                fertige.isNotEmpty()
            }
        } ?: throw Fehler("Das Gerät antwortet nicht.")
        // Only the first complete reply is used, and a checksum failure still removes it from the
        // queue.
        return fertige.removeFirst().also {
            if (!it.pruefsummeOk) throw Fehler("Die Übertragung war gestört.")
        }
    }

    /** Fragt die Geräteinfo ab; ist sie nicht lesbar, folgt nach kurzer Pause ein zweiter Versuch. */
    internal suspend fun info(): ViatomProtokoll.Info {
        // A non-zero status fails at once; only a payload that cannot be parsed gets the second
        // attempt.
        repeat(2) { versuch ->
            val antwort = anfrage(ViatomProtokoll.INFO)
            if (antwort.status != 0) throw Fehler("Das Gerät gibt keine Auskunft.")
            runCatching { ViatomProtokoll.info(antwort.nutzlast) }.getOrNull()?.let { return it }
            if (versuch == 0) delay(200)
        }
        throw Fehler("Die Geräteinfo ist unlesbar.")
    }

    /** Lädt eine ganze Aufzeichnung und räumt hinterher auf. */
    suspend fun datei(name: String): ByteArray {
        val kopf = anfrage(ViatomProtokoll.DATEI_OEFFNEN, 0, ViatomProtokoll.dateiname(name))
        val groesse = ViatomProtokoll.dateigroesse(kopf.nutzlast)
        // A size that is missing, zero or above 4,000,000 bytes aborts before any block is read.
        if (kopf.status != 0 || groesse == null || groesse !in 1..4_000_000)
            throw Fehler("Das Gerät gibt die Aufzeichnung $name nicht heraus.")

        val ergebnis = ByteArray(groesse.toInt())
        var fill = 0
        var block = 0
        try {
            // Blocks are numbered 0, 1, 2 and so on. With 1,000 bytes and 512-byte payloads, block
            // 0 fills 512 bytes and block 1 copies only the remaining 488.
            while (fill < ergebnis.size) {
                val antwort = anfrage(ViatomProtokoll.DATEI_LESEN, block++)
                if (antwort.status != 0 || antwort.nutzlast.isEmpty())
                    throw Fehler("Lesefehler in Aufzeichnung $name.")
                val kopien = minOf(antwort.nutzlast.size, ergebnis.size - fill)
                antwort.nutzlast.copyInto(ergebnis, fill, endIndex = kopien)
                fill += kopien
            }
        } finally {
            // Command 5 is always sent, even after a read error. Its own failure is swallowed so
            // that the original exception propagates.
            runCatching { anfrage(ViatomProtokoll.DATEI_SCHLIESSEN) }
        }
        return ergebnis
    }

    /** Eine Live-Messung. */
    internal suspend fun liveWert(): ViatomProtokoll.LiveWert {
        val antwort = anfrage(ViatomProtokoll.LIVE)
        if (antwort.status != 0) throw Fehler("Das Gerät liefert keine Live-Werte.")
        return ViatomProtokoll.liveWert(antwort.nutzlast)
    }

    /** Setzt die Uhr des Geräts auf `jetzt`. Liefert, ob das Gerät es bestätigt hat. */
    suspend fun stelleUhr(jetzt: LocalDateTime): Boolean {
        val antwort = anfrage(ViatomProtokoll.EINSTELLEN, 0, ViatomProtokoll.uhrzeit(jetzt))
        // A non-zero status is returned as false instead of being thrown.
        return antwort.status == 0
    }

    /**
     * Closing the channel last makes a pending warte fail. Callbacks that arrive later are lost,
     * because trySend on a closed channel only reports failure.
     */
    override fun close() {
        runCatching { gatt.disconnect() }
        runCatching { gatt.close() }
        ereignisse.close()
    }

    companion object {
        /**
         * Applies to each anfrage as a whole.
         */
        private const val ANTWORT_MS = 8_000L
        private const val VERBINDEN_MS = 20_000L

        /**
         * Verbindet direkt mit dem Gerät unter der bekannten Adresse und richtet die Verbindung ein.
         * Scheitert das, wird die Verbindung geschlossen und ein [Fehler] geworfen.
         */
        @SuppressLint("MissingPermission")
        suspend fun verbinde(context: Context, adresse: String): Oximeter {
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
                .adapter ?: throw Fehler("Dieses Handy hat kein Bluetooth.")
            if (!adapter.isEnabled) throw Fehler("Bluetooth ist ausgeschaltet.")
            // It first tries the random LE address type; if that throws for any reason, it falls
            // back to the plain address lookup.
            val geraet = runCatching { adapter.getRemoteLeDevice(adresse, BluetoothDevice.ADDRESS_TYPE_RANDOM) }
                .getOrElse { adapter.getRemoteDevice(adresse) }

            // An unlimited buffer means trySend from the callback thread never fails for lack of
            // space while no one is receiving.
            val kanal = Channel<Ereignis>(Channel.UNLIMITED)
            @Suppress("DEPRECATION")
            val rueckruf = object : BluetoothGattCallback() {
                override fun onConnectionStateChange(g: BluetoothGatt, status: Int, zustand: Int) {
                    kanal.trySend(Ereignis.Verbindung(status, zustand))
                }
                override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                    // A failed MTU change is reported as the default 23, which gives 20-byte
                    // chunks.
                    kanal.trySend(Ereignis.Mtu(if (status == BluetoothGatt.GATT_SUCCESS) mtu else 23))
                }
                override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                    kanal.trySend(Ereignis.Dienste(status))
                }
                override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                    kanal.trySend(Ereignis.Deskriptor(status))
                }
                override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                    kanal.trySend(Ereignis.Geschrieben(status))
                }
                // Only this overload with the value parameter is overridden, so notifications that
                // arrive through the older overload never reach the channel.
                override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, wert: ByteArray) {
                    kanal.trySend(Ereignis.Daten(wert))
                }
            }
            // Nie autoConnect, jedes Mal direkt über LE.
            val gatt = geraet.connectGatt(context, false, rueckruf, BluetoothDevice.TRANSPORT_LE)
                ?: throw Fehler("Verbindung konnte nicht aufgebaut werden.")

            // If setup fails, the half-open instance is closed before the error is rethrown.
            return Oximeter(gatt, kanal).also {
                try {
                    it.richteEin()
                } catch (e: Exception) {
                    it.close()
                    // A cancellation of the caller is passed on. Other non-Fehler exceptions, the
                    // setup's own timeouts among them, keep only their class name in the message.
                    throw if (e is Fehler || e is CancellationException && !currentCoroutineContext().isActive) e
                    else Fehler("Gerät nicht erreichbar (${e.javaClass.simpleName}).")
                }
            }
        }
    }
}
