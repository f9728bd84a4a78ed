package fr.elmelor.alerte

/** [unauthorized] : la requête a été refusée faute d'autorisation. */
class ApiException(message: String, val unauthorized: Boolean = false) : Exception(message)
