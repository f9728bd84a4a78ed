package fr.elmelor.alerte

/** Action en attente de confirmation. */
enum class Confirm { ABUSE, REMOVE }
