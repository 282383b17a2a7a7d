/*
 * Starts a sync with the reason PRESENCE when the associated pulse oximeter comes into range, but
 * only if Speicher.darfAnwesenheitsLauf allows it. The companion object starts and stops the
 * system's presence observation. It uses a request built from the association ID on SDK 36 and the
 * device address on older versions. vergiss also removes the association.
 */
package de.valvolia.vitacare

import android.companion.AssociationInfo
import android.companion.CompanionDeviceManager
import android.companion.CompanionDeviceService
import android.companion.DevicePresenceEvent
import android.companion.ObservingDevicePresenceRequest
import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Kommt das Pulsoximeter in Reichweite, stößt der Dienst einen Abgleich an, sofern er gerade
 * erlaubt ist.
 */
class Anwesenheit : CompanionDeviceService() {

    /**
     * On SDK 36 and later the system calls onDevicePresenceEvent instead, and both paths lead to
     * geraetDa.
     */
    @Deprecated("Ab Android 16 kommt onDevicePresenceEvent; hier für Android 13 bis 15.")
    override fun onDeviceAppeared(info: AssociationInfo) {
        geraetDa()
    }

    override fun onDevicePresenceEvent(ereignis: DevicePresenceEvent) {
        // Only a BLE appearance starts a sync, and disappearance and all other events are ignored.
        if (ereignis.event == DevicePresenceEvent.EVENT_BLE_APPEARED) geraetDa()
    }

    private fun geraetDa() {
        if (Speicher.darfAnwesenheitsLauf(this)) {
            Log.i("Vitacare", "Pulsoximeter in Reichweite: Abgleich")
            AbgleichDienst.starte(this, Protokoll.ANWESENHEIT)
        }
    }

    companion object {
        /** Lässt das System melden, wenn das Gerät in Reichweite kommt. */
        fun beobachte(context: Context, geraet: Speicher.Geraet) {
            val companion = context.getSystemService(CompanionDeviceManager::class.java)
            // A failure is only logged, so the caller goes on without presence observation.
            try {
                if (Build.VERSION.SDK_INT >= 36) {
                    companion.startObservingDevicePresence(
                        ObservingDevicePresenceRequest.Builder()
                            .setAssociationId(geraet.kopplung).build(),
                    )
                } else {
                    @Suppress("DEPRECATION")
                    companion.startObservingDevicePresence(geraet.adresse)
                }
            } catch (throwable: Throwable) {
                Log.w("Vitacare", "Anwesenheit nicht beobachtbar", throwable)
            }
        }

        /** Beendet die Beobachtung und löst die Kopplung. */
        fun vergiss(context: Context, geraet: Speicher.Geraet) {
            val companion = context.getSystemService(CompanionDeviceManager::class.java)
            // A failure to stop observation is ignored, so the association is still removed
            // afterwards.
            try {
                if (Build.VERSION.SDK_INT >= 36) {
                    companion.stopObservingDevicePresence(
                        ObservingDevicePresenceRequest.Builder()
                            .setAssociationId(geraet.kopplung).build(),
                    )
                } else {
                    @Suppress("DEPRECATION")
                    companion.stopObservingDevicePresence(geraet.adresse)
                }
            } catch (throwable: Throwable) {
            }
            // A negative kopplung means there is no association ID, so disassociate is skipped.
            if (geraet.kopplung >= 0) {
                try {
                    companion.disassociate(geraet.kopplung)
                } catch (throwable: Throwable) {
                }
            }
        }
    }
}
