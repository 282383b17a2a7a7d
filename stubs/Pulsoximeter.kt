/*
 * Stand-in für das Pulsoximeter (Viatom, O2Ring-Familie), nur für Tests: spielt unter Robolectrics
 * Bluetooth-Schatten das Geräteende des Protokolls, wie Oximeter.kt und ViatomProtokoll.kt es
 * sprechen. Dienst mit Schreib- und Meldekanal, Benachrichtigung erst nach dem CCCD-Schreiben,
 * Anfragen `AA cmd ~cmd block len daten crc8`, Antworten `55 status ~status block len daten crc8`
 * in Stücken der ausgehandelten MTU. Befehle: 0x14 Info, 0x03/0x04/0x05 Aufzeichnung in Blöcken,
 * 0x16 Uhr stellen, 0x17 Livewert. Die Aufzeichnungen haben das Format von [Aufzeichnung]. Die
 * Kopplung spielt es über den CompanionDeviceManager-Schatten an Stelle des Systemfensters.
 */
package stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.companion.AssociationInfo
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Context
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AssociationInfoBuilder

class Pulsoximeter(
    val adresse: String = "C4:7A:0B:12:34:56",
    val name: String = "O2Ring 3456",
    val seriennummer: String = "O2R-12345",
) {
    /** Aufzeichnungen nach Dateiname, älteste zuerst. */
    val dateien = linkedMapOf<String, ByteArray>()
    var akku = 85
    /** Geräteuhr minus Handyuhr; 0x16 stellt sie. */
    var uhrVersatz: Duration = Duration.ZERO
    /** Was der Sensor gerade misst (SpO₂, Puls); null: kein Finger darin. */
    var finger: Pair<Int, Int>? = null
    /** Außer Reichweite kommt keine Verbindung zustande. */
    var inReichweite = true
    /** Nimmt Befehle an, antwortet aber nicht (etwa bei leerem Akku). */
    var stumm = false

    private var mtu = 23
    private var melden = false
    private var offen: ByteArray? = null
    private var anfrage = ByteArray(0)

    /** Schaltet das Gerät ein: jede GATT-Verbindung zu [adresse] landet ab jetzt hier. */
    fun an(context: Context) {
        val adapter = context.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter.getRemoteLeDevice(adresse, BluetoothDevice.ADDRESS_TYPE_RANDOM))
            .setGattConnectionInterceptor { if (inReichweite) verbunden(it) }
    }

    /** Die Zuordnung, wie das System sie nach der Auswahl des Geräts anlegt. */
    fun kopplung(context: Context): AssociationInfo = AssociationInfoBuilder.newBuilder().setId(1)
        .setPackageName(context.packageName).setDeviceMacAddress(adresse).setDisplayName(name).build()
        .also { shadowOf(context.getSystemService(CompanionDeviceManager::class.java)).addAssociation(it) }

    /** Das Systemfenster: bietet sich nur an, wenn der Name auf einen Filter der Anfrage passt. */
    fun koppeln(context: Context) {
        val cdm = shadowOf(context.getSystemService(CompanionDeviceManager::class.java))
        val passt = cdm.lastAssociationRequest.deviceFilters.filterIsInstance<BluetoothLeDeviceFilter>()
            .any { it.namePattern?.matcher(name)?.matches() != false }
        check(passt) { "$name passt auf keinen Filter der Kopplungsanfrage" }
        cdm.lastAssociationCallback.onAssociationCreated(kopplung(context))
    }

    private fun verbunden(gatt: BluetoothGatt) {
        val schatten = shadowOf(gatt)
        val app = schatten.gattCallback
        val dienst = BluetoothGattService(DIENST, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val schreiben = BluetoothGattCharacteristic(SCHREIBEN, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        val meldung = BluetoothGattCharacteristic(MELDEN, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        meldung.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        dienst.addCharacteristic(schreiben)
        dienst.addCharacteristic(meldung)
        schatten.addDiscoverableService(dienst)
        schatten.allowCharacteristicNotification(meldung)
        mtu = 23
        melden = false
        anfrage = ByteArray(0)
        // Zwischen App und Schatten: sieht jedes Schreiben und antwortet über Benachrichtigungen.
        @Suppress("DEPRECATION")
        schatten.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, zustand: Int) =
                app.onConnectionStateChange(g, status, zustand)
            override fun onMtuChanged(g: BluetoothGatt, wunsch: Int, status: Int) {
                mtu = minOf(wunsch, MTU)
                app.onMtuChanged(g, mtu, status)
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                melden = d.uuid == CCCD && d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                app.onDescriptorWrite(g, d, status)
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val stueck = c.value
                app.onCharacteristicWrite(g, c, status)
                if (c.uuid == SCHREIBEN) empfange(stueck)?.let { antwort ->
                    if (melden && !stumm) for (i in antwort.indices step mtu - 3)
                        app.onCharacteristicChanged(g, meldung, antwort.copyOfRange(i, minOf(antwort.size, i + mtu - 3)))
                }
            }
        })
        schatten.notifyConnection(adresse)
    }

    /** Setzt die Anfrage aus Schreibstücken zusammen; ein gestörter Rahmen bleibt unbeantwortet. */
    private fun empfange(stueck: ByteArray): ByteArray? {
        anfrage += stueck
        val start = anfrage.indexOf(0xAA.toByte())
        if (start < 0) return null.also { anfrage = ByteArray(0) }
        anfrage = anfrage.copyOfRange(start, anfrage.size)
        if (anfrage.size < 7) return null
        val gesamt = 8 + u(anfrage, 5) + (u(anfrage, 6) shl 8)
        if (anfrage.size < gesamt) return null
        val r = anfrage.copyOfRange(0, gesamt)
        anfrage = anfrage.copyOfRange(gesamt, anfrage.size)
        if (u(r, 1) xor 0xFF != u(r, 2) || crc8(r, gesamt - 1) != u(r, gesamt - 1)) return null
        return beantworte(u(r, 1), u(r, 3) + (u(r, 4) shl 8), r.copyOfRange(7, gesamt - 1))
    }

    private fun beantworte(befehl: Int, b: Int, daten: ByteArray): ByteArray = when (befehl) {
        0x14 -> rahmen(0, b, JSONObject().put("SN", seriennummer).put("CurBAT", "$akku%")
            .put("CurTIME", LocalDateTime.now().plus(uhrVersatz).format(UHR))
            .put("FileList", dateien.keys.joinToString("") { "$it," }).toString().toByteArray())
        0x03 -> dateien[String(daten, Charsets.US_ASCII).trimEnd('\u0000')]
            ?.also { offen = it }?.let { rahmen(0, b, ByteArray(4) { i -> (it.size shr 8 * i).toByte() }) }
            ?: rahmen(1, b)
        0x04 -> offen?.takeIf { b * BLOCK < it.size }
            ?.let { rahmen(0, b, it.copyOfRange(b * BLOCK, minOf(it.size, (b + 1) * BLOCK))) } ?: rahmen(1, b)
        0x05 -> rahmen(0, b).also { offen = null }
        0x16 -> runCatching {
            uhrVersatz = Duration.between(LocalDateTime.now(), LocalDateTime.parse(JSONObject(String(daten)).getString("SetTIME"), UHR))
        }.fold({ rahmen(0, b) }, { rahmen(1, b) })
        0x17 -> rahmen(0, b, ByteArray(12).also { l ->
            finger?.let { (spo2, puls) -> l[0] = spo2.toByte(); l[1] = puls.toByte(); l[11] = 1 }
            l[7] = akku.toByte()
        })
        else -> rahmen(1, b)
    }

    private fun rahmen(status: Int, block: Int, daten: ByteArray = ByteArray(0)): ByteArray {
        val r = byteArrayOf(0x55, status.toByte(), (status xor 0xFF).toByte(), block.toByte(), (block shr 8).toByte(),
            daten.size.toByte(), (daten.size shr 8).toByte()) + daten + ByteArray(1)
        r[r.size - 1] = crc8(r, r.size - 1).toByte()
        return r
    }

    private companion object {
        val DIENST: UUID = UUID.fromString("14839ac4-7d7e-415c-9a42-167340cf2339")
        val SCHREIBEN: UUID = UUID.fromString("8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3")
        val MELDEN: UUID = UUID.fromString("0734594a-a8e7-4b1a-a6b1-cd5243059a57")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val UHR: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd,HH:mm:ss")
        /** Größte MTU des Geräts und Nutzlast eines Dateiblocks. */
        const val MTU = 247
        const val BLOCK = 512

        fun u(b: ByteArray, i: Int) = b[i].toInt() and 0xFF

        /** CRC-8, Polynom 0x07, Anfang 0. */
        fun crc8(b: ByteArray, n: Int): Int {
            var crc = 0
            for (i in 0 until n) {
                crc = crc xor u(b, i)
                repeat(8) { crc = (if (crc and 0x80 != 0) (crc shl 1) xor 0x07 else crc shl 1) and 0xFF }
            }
            return crc
        }
    }
}
