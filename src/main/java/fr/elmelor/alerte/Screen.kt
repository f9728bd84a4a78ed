/*
 * Lists the app's screens, one enum constant per screen.
 */
package fr.elmelor.alerte

enum class Screen { LOADING, WELCOME, TRANSFER_IN, TRANSFER_OUT, PSEUDO, FEED, NEW, DETAIL, MODERATION }
