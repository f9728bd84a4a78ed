package fr.elmelor.alerte

fun isUpdateAvailable(installedCode: Int, latest: VersionInfo): Boolean =
    latest.code > installedCode

/** « Masquée automatiquement (4 signalements d'abus) » ou « Retirée
 *  par un modérateur » — la raison du masquage, pour le détail.
 *  Vide si l'alerte n'est pas masquée. */
fun hiddenReason(a: Alert): String = when (a.hiddenBy) {
    "abuse" -> "Masquée automatiquement (${a.abuseCount} signalements d'abus)"
    "moderator" -> "Retirée par un modérateur"
    else -> ""
}

/** Code de transfert complet : 8 lettres ou chiffres, séparateurs ignorés. */
fun transferCodeIsComplete(s: String): Boolean =
    s.count(Char::isLetterOrDigit) == 8

// Centre du village.
const val VILLAGE_LAT = 48.1262
const val VILLAGE_LON = 7.3787
// Emprise de la carte.
const val MAP_WEST = 7.340
const val MAP_EAST = 7.398
const val MAP_SOUTH = 48.105
const val MAP_NORTH = 48.1615

/** « à l'instant », « il y a 12 min », « il y a 3 h », « il y a 2 j ». */
fun timeAgo(createdAt: Long, now: Long): String {
    // A createdAt later than now counts as zero, so it shows as "à l'instant" instead of a
    // negative age.
    val diff = (now - createdAt).coerceAtLeast(0)
    return when {
        diff < 60 -> "à l'instant"
        // Whole units, rounded down: 750 s shows as 12 min, and 7199 s as 1 h.
        diff < 3600 -> "il y a ${diff / 60} min"
        diff < 86400 -> "il y a ${diff / 3600} h"
        else -> "il y a ${diff / 86400} j"
    }
}
