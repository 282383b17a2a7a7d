/*
 * Trust manager that accepts a server only when the first certificate in its chain has the
 * expected fingerprint. Client certificates are always refused, and no accepted issuers are
 * offered.
 */
package de.valvolia.vitacare.trink

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.X509TrustManager

/**
 * Lässt nur eine Verbindung mit genau diesem Zertifikatsfingerabdruck durch.
 */
class FesterFingerabdruck(private val erwartet: String) : X509TrustManager {

    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?): Nothing {
        throw CertificateException("Keine Client-Zertifikate")
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        // A null or empty chain is rejected outright. Only the leaf certificate is checked; the
        // rest of the chain is ignored.
        val zertifikat = chain?.firstOrNull() ?: throw CertificateException("Kein Zertifikat")
        val geliefert = Zentrale.fingerabdruck(zertifikat.encoded)
        // Only the expected value is lowercased, so the check relies on fingerprint producing
        // lowercase text. isEqual does not stop at the first differing byte.
        val passt = MessageDigest.isEqual(
            geliefert.toByteArray(Charsets.UTF_8),
            erwartet.lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8),
        )
        if (!passt) throw CertificateException("Fingerabdruck passt nicht zur Zentrale aus Vitacare")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
