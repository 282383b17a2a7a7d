/*
 * Sends visit create, update and delete requests and a lab-result fetch through VitacareApi,
 * parsing the returned JSON text via MedJson and TerminJson.
 */
package de.valvolia.vitacare.daten

import android.content.Context
import de.valvolia.vitacare.VitacareApi
import org.json.JSONArray
import org.json.JSONObject

/** Speichern und Laden der Arztbesuche und Laborwerte. */
object TerminDaten {

    /**
     * Legt einen Arztbesuch an (id == null) oder ändert ihn.
     */
    fun speichere(context: Context, id: String?, body: JSONObject): Arztbesuch {
        // A null id selects POST to the collection; otherwise PUT addresses the existing visit,
        // and either reply is parsed as one visit object.
        val antwort = if (id == null) {
            VitacareApi.sende(context, "POST", "/api/visits", body)
        } else {
            VitacareApi.sende(context, "PUT", "/api/visits/$id", body)
        }
        return MedJson.arztbesuch(JSONObject(antwort))
    }

    fun loesche(context: Context, id: String) {
        VitacareApi.sende(context, "DELETE", "/api/visits/$id")
    }

    fun laborwerte(context: Context): List<Laborwert> {
        return TerminJson.laborwerte(JSONArray(VitacareApi.hole(context, "/api/lab-results")))
    }
}
