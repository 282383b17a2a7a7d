/*
 * Wraps the account endpoints. Each call sends a path (and for writes a JSON body) through
 * VitacareApi, then hands the response text to KontoJson to build model objects. Reading or
 * renaming the account also stores a "name (email)" label through Speicher, so that label always
 * follows the latest account response. Profile, measurement and connection calls leave Speicher
 * untouched.
 */
package de.valvolia.vitacare.daten

import android.content.Context
import de.valvolia.vitacare.Speicher
import de.valvolia.vitacare.VitacareApi
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.net.URLEncoder
import java.time.Instant

/** Zugriff auf die Konto-Endpunkte des Backends. */
object KontoDaten {

    fun ich(context: Context): Ich =
        merke(context, KontoJson.ich(JSONObject(VitacareApi.hole(context, "/api/me"))))

    /** Setzt den Anzeigenamen. */
    fun benenne(context: Context, name: String): Ich {
        // Trimming means a name like "  Anna " is sent as "Anna".
        val body = JSONObject().put("displayName", name.trim())
        return merke(
            context,
            KontoJson.ich(JSONObject(VitacareApi.sende(context, "PUT", "/api/me", body)))
        )
    }

    /**
     * Runs after parsing, so a response that fails to parse never overwrites the stored label.
     */
    private fun merke(context: Context, ich: Ich): Ich {
        Speicher.merkeKonto(context, "${ich.name} (${ich.email})")
        return ich
    }

    fun profil(context: Context): Profil =
        KontoJson.profil(JSONObject(VitacareApi.hole(context, "/api/profile")))

    /**
     * Returns the profile as the server echoes it back, not the object that was passed in.
     */
    fun speichereProfil(context: Context, profil: Profil): Profil =
        KontoJson.profil(
            JSONObject(
                VitacareApi.sende(context, "PUT", "/api/profile", KontoJson.profilBody(profil))
            )
        )

    /** Jüngste Messung eines Typs. */
    fun letzterWert(context: Context, typ: String): Messwert? {
        // Encodes the type so that characters such as spaces or '&' cannot break the query string.
        val kodiert = URLEncoder.encode(typ, "UTF-8")
        // The newest entry is picked on the client. An empty array gives null, and equal times
        // keep the first entry.
        return KontoJson.messwerte(JSONArray(VitacareApi.hole(context, "/api/measurements?type=$kodiert")))
            .maxByOrNull { it.zeit }
    }

    /** Legt eine Messung im Backend an. */
    fun erfasse(
        context: Context,
        typ: String,
        wert: BigDecimal,
        wert2: BigDecimal? = null,
        zeit: Instant = Instant.now(),
        notiz: String? = null,
    ): Messwert {
        // Absent optional fields are put as JSONObject.NULL because org.json's put with a Kotlin
        // null removes the key instead. The time is serialised as ISO-8601 in UTC.
        val body = JSONObject()
            .put("type", typ)
            .put("value", wert)
            .put("value2", wert2 ?: JSONObject.NULL)
            .put("measuredAt", zeit.toString())
            .put("note", notiz ?: JSONObject.NULL)
        // Returns the measurement the server created, including its id and unit.
        return KontoJson.messwert(JSONObject(VitacareApi.sende(context, "POST", "/api/measurements", body)))
    }

    fun datenquellen(context: Context): List<Datenquelle> =
        KontoJson.datenquellen(JSONArray(VitacareApi.hole(context, "/api/sync/connections")))
}
