/*
 * Maps API codes to French display labels through ordered code and label pair lists. find looks up
 * a label by code, type falls back to a generic label, and details builds only the lines that fit
 * the alert's type, dropping any null or unknown code.
 */
package fr.elmelor.alerte

/** Libellés en français des codes de l'API, pour l'affichage. */
object Labels {

    /**
     * Pairs of API code and label, kept as lists so their order stays fixed.
     */
    val types = listOf(
        "vehicle" to "Véhicule suspect",
        "person" to "Personne suspecte",
        "burglary" to "Cambriolage ou tentative",
        "other" to "Autre",
    )

    val ongoing = listOf(
        "now" to "Oui, en ce moment",
        "recent" to "Il y a quelques minutes",
        "over" to "C'est terminé",
    )

    val count = listOf(
        "1" to "1 personne",
        "2" to "2 personnes",
        "3plus" to "3 ou plus",
    )

    val vehicleKind = listOf(
        "car" to "Voiture",
        "van" to "Camionnette",
        "motorbike" to "Moto / scooter",
        "other" to "Autre",
    )

    val outcome = listOf(
        "attempt" to "Tentative",
        "done" to "Effectué",
    )

    val photoCamera = "Prendre"
    val photoGallery = "Choisir"

    /**
     * Returns the label of the first pair whose code matches. A null or unknown code gives null,
     * which listOfNotNull in details then drops.
     */
    private fun find(list: List<Pair<String, String>>, code: String?): String? =
        list.firstOrNull { it.first == code }?.second

    fun type(v: String): String = find(types, v) ?: "Alerte"

    /** Détails d'une alerte, prêts à afficher. */
    fun details(a: Alert): List<String> = listOfNotNull(
        find(ongoing, a.ongoing)?.let { if (a.ongoing == "now") "En cours en ce moment" else it },
        if (a.type == "vehicle" || a.type == "person") find(count, a.count) else null,
        if (a.type == "vehicle") find(vehicleKind, a.vehicleKind) else null,
        if (a.type == "burglary") find(outcome, a.outcome) else null,
    )
}
