/*
 * Holds a report being composed: Alert's user-entered fields, without id, author, photo or
 * timestamps.
 */
package fr.elmelor.alerte

data class Draft(
    val type: String,
    val ongoing: String,
    val count: String,
    val vehicleKind: String,
    val outcome: String,
    val lat: Double,
    val lon: Double,
    val approx: Boolean,
)
