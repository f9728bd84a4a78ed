package fr.elmelor.alerte

/** Épingle sur la carte ; [approx] signale une position approximative. */
class MapPin(val id: Long, val lat: Double, val lon: Double, val approx: Boolean)
