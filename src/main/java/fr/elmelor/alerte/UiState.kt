/*
 * Immutable snapshot of what the interface shows; every field has a default, so UiState() starts
 * on Screen.LOADING with no alerts, error or selection.
 */
package fr.elmelor.alerte

/**
 * Being a data class, changes are made through copy(), which keeps every field not named.
 */
data class UiState(
  val screen: Screen = Screen.LOADING,
  val pseudo: String = "",
  val busy: Boolean = false,
  val error: String? = null,
  val alerts: List<Alert> = emptyList(),
  val selected: Alert? = null,
  val showMap: Boolean = false,
  val isModerator: Boolean = false,
  val info: String? = null,
  val update: VersionInfo? = null,
  val hiddenAlerts: List<Alert> = emptyList(),
  val transferCode: String? = null,
)
