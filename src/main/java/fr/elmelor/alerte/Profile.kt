package fr.elmelor.alerte

/** Profil de l'utilisateur connecté. */
class Profile(val pseudo: String, val isModerator: Boolean)
