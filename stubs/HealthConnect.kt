/*
 * Stand-in für Health Connect, nur für Tests unter Robolectric: ein Speicher für Gewicht und
 * Blutdruck mit Änderungsprotokoll, den die App über ihren eigenen HealthConnectClient erreicht
 * (connect-client 1.1.0 ruft auf SDK 35 den HealthConnectManager der Plattform). einrichten()
 * meldet den Dienst "healthconnect" an, sonst gilt Health Connect als nicht vorhanden. Der Schatten
 * Dienst beantwortet Änderungsmarken, Änderungen (abgelaufen, wenn die Marke vor vergiss() liegt)
 * und das Lesen in Seiten. Freigaben sind Laufzeitrechte der App im PackageManager, aus dem der
 * Client sie liest: gewaehre() beantwortet die Rechteanfrage der App, der Schatten Widerruf
 * entzieht sie bei revokeAllPermissions. Einbinden: @Config(shadows = [HealthConnect.Dienst::class,
 * HealthConnect.Widerruf::class]).
 */
package stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.RecordsParcel
import android.health.connect.changelog.ChangeLogTokenRequest
import android.health.connect.changelog.ChangeLogTokenResponse
import android.health.connect.changelog.ChangeLogsRequest
import android.health.connect.changelog.ChangeLogsResponse
import android.health.connect.datatypes.BloodPressureRecord
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.Device
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Mass
import android.health.connect.datatypes.units.Pressure
import android.os.Handler
import android.os.OutcomeReceiver
import android.os.Process
import android.permission.PermissionControllerManager
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager

object HealthConnect {

    /** Die Sätze nach id. */
    private val saetze = linkedMapOf<String, Record>()

    /** Änderungsprotokoll: Satz und ob er gelöscht wurde; vor [beginn] ist es vergessen. */
    private val protokoll = mutableListOf<Pair<Record, Boolean>>()
    private var beginn = 0

    /** Ausgegebene Marken (ihre Nummer ist die Marke): Satzarten und Stelle im Protokoll. */
    private val marken = mutableListOf<Pair<Set<Class<*>>, Int>>()

    private val app: Context get() = ApplicationProvider.getApplicationContext()

    /** Leerer Speicher, keine Freigaben; Health Connect ist ab jetzt vorhanden. */
    fun einrichten() {
        saetze.clear(); protokoll.clear(); marken.clear(); beginn = 0
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, IHealthConnectService.Default())
    }

    fun gewicht(kg: Double, zeit: Instant) = schreibe(WeightRecord.Builder(metadaten(), zeit, Mass.fromGrams(kg * 1000)).build())

    fun blutdruck(sys: Double, dia: Double, zeit: Instant) = schreibe(BloodPressureRecord.Builder(
        metadaten(), zeit, 0, Pressure.fromMillimetersOfMercury(sys), Pressure.fromMillimetersOfMercury(dia), 0).build())

    private fun metadaten() = Metadata.Builder().setId(UUID.randomUUID().toString())
        .setDataOrigin(DataOrigin.Builder().setPackageName("de.beispiel.waage").build())
        .setDevice(Device.Builder().setManufacturer("Beispiel").setModel("W1").build()).build()

    /** Legt den Satz ab und gibt seine id. */
    private fun schreibe(r: Record): String {
        saetze[r.metadata.id] = r
        protokoll += r to false
        return r.metadata.id
    }

    fun loesche(id: String) {
        protokoll += saetze.remove(id)!! to true
    }

    /** Vergisst das bisherige Protokoll (wie Health Connect nach 30 Tagen): ältere Marken laufen ab. */
    fun vergiss() {
        beginn = protokoll.size
    }

    /** Erteilt Rechte, wie es der Freigabe-Dialog von Health Connect tut. */
    fun erteile(rechte: Collection<String>) =
        rechte.forEach { app.packageManager.grantRuntimePermission(app.packageName, it, Process.myUserHandle()) }

    /**
     * Beantwortet die offene Rechteanfrage der [aktivitaet], die die Plattform als Aktivität gestartet
     * hat: alles erteilt außer [ohne]. Das Ergebnis geht wie bei der Plattform an die Aktivität
     * zurück; das beendet die Anfrage, eine weitere ist möglich.
     */
    fun gewaehre(aktivitaet: Activity, ohne: Set<String> = emptySet()) {
        val anfrage = shadowOf(aktivitaet).nextStartedActivityForResult.intent
        val rechte = anfrage.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        erteile(rechte.filter { it !in ohne })
        val ergebnisse = IntArray(rechte.size) { if (rechte[it] in ohne) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED }
        shadowOf(aktivitaet).receiveResult(anfrage, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, rechte)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, ergebnisse))
    }

    private fun zeit(r: Record) = (r as InstantRecord).time

    @Implements(HealthConnectManager::class, minSdk = 34)
    class Dienst {
        @Implementation
        fun getChangeLogToken(anfrage: ChangeLogTokenRequest, e: Executor, r: OutcomeReceiver<ChangeLogTokenResponse, HealthConnectException>) {
            marken += anfrage.recordTypes to protokoll.size
            e.execute { r.onResult(ChangeLogTokenResponse("${marken.size - 1}")) }
        }

        @Implementation
        fun getChangeLogs(anfrage: ChangeLogsRequest, e: Executor, r: OutcomeReceiver<ChangeLogsResponse, HealthConnectException>) {
            val (typen, ab) = marken[anfrage.token.toInt()]
            if (ab < beginn) return e.execute {
                r.onError(HealthConnectException(HealthConnectException.ERROR_INVALID_ARGUMENT, "Marke abgelaufen"))
            }
            val stellen = (ab until protokoll.size).filter { protokoll[it].first.javaClass in typen }
            val seite = stellen.take(anfrage.pageSize)
            val mehr = stellen.size > seite.size
            marken += typen to if (mehr) seite.last() + 1 else protokoll.size
            val (weg, neu) = seite.map { protokoll[it] }.partition { it.second }
            val antwort = ChangeLogsResponse(
                RecordsParcel(neu.mapNotNull { saetze[it.first.metadata.id]?.toRecordInternal() }),
                weg.map { ChangeLogsResponse.DeletedLog(it.first.metadata.id, 0) }, "${marken.size - 1}", mehr)
            e.execute { r.onResult(antwort) }
        }

        @Implementation
        fun <T : Record> readRecords(anfrage: ReadRecordsRequest<T>, e: Executor, r: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) {
            val a = anfrage as ReadRecordsRequestUsingFilters<T>
            val f = a.timeRangeFilter as TimeInstantRangeFilter
            val alle = saetze.values.filterIsInstance(a.recordType)
                .filter { zeit(it) >= f.startTime && zeit(it) < f.endTime }.sortedBy(::zeit)
            val ab = maxOf(a.pageToken, 0L).toInt()
            val weiter = ab + a.pageSize
            e.execute { r.onResult(ReadRecordsResponse(alle.drop(ab).take(a.pageSize), if (weiter < alle.size) weiter.toLong() else -1)) }
        }
    }

    /** revokeAllPermissions des Clients ruft revokeSelfPermissionsOnKill: hier gleich entzogen. */
    @Implements(PermissionControllerManager::class, isInAndroidSdk = false)
    class Widerruf {
        /** Ohne Verbindung zum PermissionController der Plattform. */
        @Implementation
        fun __constructor__(c: Context, h: Handler) = Unit

        @Implementation
        fun revokeSelfPermissionsOnKill(paket: String, rechte: List<String>) =
            rechte.forEach { app.packageManager.revokeRuntimePermission(paket, it, Process.myUserHandle()) }
    }
}
