/*
 * Loads dashboard, daily intake, medication, plan and visit data through VitacareApi and turns the
 * JSON bodies into domain objects with MedJson. Every call is a synchronous request that needs a
 * Context and keeps no state between calls; writes go through VitacareApi.sende.
 */
package de.valvolia.vitacare.daten

import android.content.Context
import de.valvolia.vitacare.VitacareApi
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/** Daten rund um Medikamente und Vitalwerte – Server-Antworten, dünn aufbereitet. */
object MedDaten {
    fun uebersicht(context: Context): Uebersicht {
        val u = MedJson.uebersicht(JSONObject(VitacareApi.hole(context, "/api/dashboard")))
        // Fehlt im Dashboard ein Wert für die Körpergröße, wird der letzte
        // Messwert aus dem Konto ergänzt; schlägt das Laden fehl, bleibt die
        // Übersicht unverändert.
        val hatGroesse = u.vitalwerte.any { it.messart == Messart.GROESSE && it.letzter != null }
        // A height card with a non-null latest value is kept as is, so the account lookup runs
        // only when no such card exists.
        if (hatGroesse) return u
        // A null result also leaves the overview unchanged; otherwise all height cards are removed
        // and exactly one card with empty history is appended at the end.
        return runCatching { KontoDaten.letzterWert(context, Messart.GROESSE.typ) }
            .getOrNull()
            ?.let { letzter ->
                u.copy(
                    vitalwerte = u.vitalwerte.filterNot { it.messart == Messart.GROESSE } +
                        Vitalkarte(
                            Messart.GROESSE,
                            letzter,
                            emptyList(),
                        ),
                )
            } ?: u
    }

    fun tag(context: Context, datum: LocalDate): List<Einnahme> {
        // LocalDate.toString puts the date into the query in ISO form, e.g. 2024-03-05; a missing
        // entries array reaches MedJson as null.
        val antwort = JSONObject(VitacareApi.hole(context, "/api/medications/intakes/day?date=$datum"))
        return MedJson.einnahmen(antwort.optJSONArray("entries"))
    }

    fun trageEin(context: Context, e: Einnahme, zustand: String) {
        // The status string goes to the server unchanged, and dueAt is sent as the toString form
        // of faellig.
        val body = JSONObject().put("medicationId", e.medikament).put("dueAt", e.faellig.toString())
            .put("status", zustand)
        VitacareApi.sende(context, "POST", "/api/medications/intakes", body)
    }

    fun nimmZurueck(context: Context, id: String) {
        VitacareApi.sende(context, "DELETE", "/api/medications/intakes/$id")
    }

    fun medikamente(context: Context): List<Medikament> =
        MedJson.medikamente(JSONArray(VitacareApi.hole(context, "/api/medications")))

    fun planstaende(context: Context): List<Planstand> =
        MedJson.planstaende(JSONArray(VitacareApi.hole(context, "/api/medications/plans")))

    fun arztbesuche(context: Context): List<Arztbesuch> =
        MedJson.arztbesuche(JSONArray(VitacareApi.hole(context, "/api/visits")))
}
