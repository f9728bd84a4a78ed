/*
 * Holds one report decoded from an API JSON object. fromJson maps the snake_case keys onto the
 * fields. A missing id, lat, lon or created_at throws JSONException, while the other keys fall
 * back to an empty string, false or 0. hidden and typeLabel are computed on each read.
 */
package fr.elmelor.alerte

import org.json.JSONObject

/** Un signalement, tel que renvoyé par l'API. */
data class Alert(
    val id: Long,
    val author: String,
    val type: String,
    val ongoing: String,
    val count: String,
    val vehicleKind: String,
    val outcome: String,
    val lat: Double,
    val lon: Double,
    val approx: Boolean,
    val photo: String,
    val createdAt: Long,
    val reportedByMe: Boolean = false,
    val abuseCount: Int = 0,
    val hiddenBy: String = "",
    val city: String = "",
    val description: String = "",
) {
    /**
     * True as soon as hiddenBy holds any text, so the "" default means visible.
     */
    val hidden get() = hiddenBy.isNotEmpty()

    val typeLabel get() = Labels.type(type)

    companion object {
        // Unknown keys are ignored, and a missing reported_by_me becomes false, matching the
        // constructor default.
        fun fromJson(o: JSONObject) = Alert(
            id = o.getLong("id"),
            author = o.optString("author"),
            type = o.optString("type"),
            ongoing = o.optString("ongoing"),
            count = o.optString("count"),
            vehicleKind = o.optString("vehicle_kind"),
            outcome = o.optString("outcome"),
            lat = o.getDouble("lat"),
            lon = o.getDouble("lon"),
            approx = o.optBoolean("approx"),
            photo = o.optString("photo"),
            createdAt = o.getLong("created_at"),
            reportedByMe = o.optBoolean("reported_by_me"),
            abuseCount = o.optInt("abuse_count"),
            hiddenBy = o.optString("hidden_by"),
            city = o.optString("city"),
            description = o.optString("description"),
        )
    }
}
