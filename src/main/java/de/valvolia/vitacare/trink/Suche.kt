/*
 * Finds a room device on the local network through Android DNS-SD and returns its HTTPS address.
 * The discovery listener feeds every service it sees into an unbounded channel. `finde` reads that
 * channel under one overall timeout and passes each service to `loese`, which resolves it and
 * reads its "fp" TXT value. The first service whose value matches the wanted fingerprint, ignoring
 * case, wins. Discovery is always stopped in `finally`, whether a device matched, the time ran out
 * or the coroutine was cancelled.
 */
package de.valvolia.vitacare.trink

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import java.net.Inet4Address
import java.net.InetAddress
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Findet das Zimmergerät per DNS-SD im lokalen Netz. Der Fingerabdruck aus
 * dem TXT-Eintrag „fp" muss zum erwarteten Fingerabdruck passen.
 */
object Suche {
    const val DIENST = "_vitacare-room._tcp"

    /**
     * Sucht das Gerät mit diesem Fingerabdruck im Netz. Liefert die
     * Verbindungs-Adresse oder null wenn innerhalb der Zeit keiner antwortet.
     */
    suspend fun finde(context: Context, fingerabdruck: String, millis: Long = 10_000): String? {
        val nsd = context.getSystemService(NsdManager::class.java) ?: return null
        val kandidaten = Channel<NsdServiceInfo>(Channel.UNLIMITED)

        val listener = object : NsdManager.DiscoveryListener {
            // `trySend` on an unlimited channel never suspends, so the NSD callback thread is
            // never blocked.
            override fun onServiceFound(info: NsdServiceInfo) { kandidaten.trySend(info) }
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onDiscoveryStarted(typ: String) {}
            override fun onDiscoveryStopped(typ: String) {}
            override fun onStartDiscoveryFailed(typ: String, fehler: Int) { kandidaten.close() }
            override fun onStopDiscoveryFailed(typ: String, fehler: Int) {}
        }
        nsd.discoverServices(DIENST, NsdManager.PROTOCOL_DNS_SD, listener)
        try {
            return withTimeoutOrNull(millis) {
                // The candidates channel is closed only when discovery fails to start, so otherwise
                // this loop ends only on a match or at the timeout. Services are resolved one after
                // another, so each resolve, up to 5 s, uses up part of `millis`.
                for (info in kandidaten) {
                    val ergebnis = loese(nsd, info) ?: continue
                    // Both sides are lowercased, so an expected "AB12" matches an advertised
                    // "ab12".
                    if (ergebnis.second == fingerabdruck.lowercase()) return@withTimeoutOrNull ergebnis.first
                }
                null
            }
        } finally {
            // Stopping can throw, for example if discovery never started, so any error is
            // swallowed and the result or timeout still reaches the caller.
            runCatching { nsd.stopServiceDiscovery(listener) }
        }
    }

    /** Dienst → (Adresse, Fingerabdruck). */
    internal suspend fun loese(nsd: NsdManager, info: NsdServiceInfo): Pair<String, String>? {
        // A capacity of 1 lets the callback's `trySend` succeed even if it fires before `receive`
        // starts waiting.
        val akku = Channel<NsdServiceInfo?>(1)
        nsd.resolveService(info, object : NsdManager.ResolveListener {
            override fun onResolveFailed(i: NsdServiceInfo, fehler: Int) { akku.trySend(null) }
            override fun onServiceResolved(aufgeloest: NsdServiceInfo) { akku.trySend(aufgeloest) }
        })
        // A failed resolve and a resolve that takes longer than 5 s both give null, so `finde`
        // skips that service.
        val aufgeloest = withTimeoutOrNull(5_000) { akku.receive() } ?: return null
        val fingerabdruck = aufgeloest.attributes["fp"]?.let { String(it) }?.lowercase() ?: return null
        val adresse = adressen(aufgeloest).firstOrNull { it is Inet4Address } ?: return null
        val host = adresse.hostAddress ?: return null
        return "https://$host:${aufgeloest.port}" to fingerabdruck
    }

    /**
     * On API 34 and later all resolved addresses are checked; older versions only offer the single
     * `host`.
     */
    private fun adressen(info: NsdServiceInfo): List<InetAddress> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) info.hostAddresses
        else listOfNotNull(@Suppress("DEPRECATION") info.host)
}
