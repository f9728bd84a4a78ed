package fr.elmelor.alerte

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = app.getSharedPreferences("session", Context.MODE_PRIVATE)

    /**
     * The token is read from preferences on every request, so a token saved after creating or
     * transferring an account takes effect without rebuilding the client.
     */
    internal val api = Api(BuildConfig.SERVER_URL) { prefs.getString("token", null) }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    /** Alerte à ouvrir dès que le journal est chargé. */
    private var pendingOpen: Long? = null

    init {
        start()
    }

    fun start() {
        // With no token, no request is made.
        if (prefs.getString("token", null) == null) {
            _state.value = UiState(screen = Screen.WELCOME)
            return
        }
        // Compte déjà ouvert : on vérifie tout de suite qu'il existe encore ici.
        // S'il a été transféré sur un autre téléphone, on l'annonce clairement.
        _state.value = UiState(screen = Screen.LOADING)
        viewModelScope.launch {
            try {
                showProfile(api.me())
            } catch (e: ApiException) {
                if (e.unauthorized) {
                    accountLost()
                } else {
                    // Autre panne : on garde le compte.
                    val pseudo = prefs.getString("pseudo", "").orEmpty()
                    // Only a rejected token loses the account. Other failures keep it, with the
                    // cached pseudo and the error, or show welcome if no pseudo was saved.
                    _state.value = UiState(
                        screen = if (pseudo.isEmpty()) Screen.WELCOME else Screen.FEED,
                        pseudo = pseudo,
                        isModerator = prefs.getBoolean("moderator", false),
                        error = e.message,
                    )
                }
            }
        }
    }

    // --- Premier lancement : on crée un compte ------------------------

    fun begin() {
        // showProfile replaces the whole state, which also clears this flag.
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                val (token, profile) = api.start(DeviceId.get(getApplication()))
                prefs.edit().putString("token", token).apply()
                showProfile(profile)
            } catch (e: ApiException) {
                _state.value = UiState(screen = Screen.WELCOME, error = e.message)
            }
        }
    }

    // --- Changer de téléphone : transfert par code --------------------

    /** Sur le nouveau téléphone : saisir le code reçu de l'ancien. */
    fun openTransferIn() {
        _state.update { it.copy(screen = Screen.TRANSFER_IN, error = null, info = null) }
    }

    fun backToWelcome() {
        _state.update { it.copy(screen = Screen.WELCOME, error = null, info = null) }
    }

    fun redeemTransferCode(code: String) {
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                val (token, profile) = api.transferIn(code.trim(), DeviceId.get(getApplication()))
                prefs.edit().putString("token", token).apply()
                showProfile(profile)
            } catch (e: ApiException) {
                // Unlike begin(), a failed code keeps the transfer screen so the code can be typed
                // again.
                _state.update { it.copy(busy = false, error = e.message) }
            }
        }
    }

    /** Sur l'ancien téléphone : génère le code à transporter jusqu'au nouveau. */
    fun openTransferOut() {
        // The old code is cleared so it is not shown while a new one is fetched.
        _state.update { it.copy(screen = Screen.TRANSFER_OUT, error = null, info = null, transferCode = null) }
        act {
            val code = api.transferOut()
            _state.update { it.copy(transferCode = code) }
        }
    }

    /** Le compte n'existe plus ici (transféré ailleurs) : on repart à zéro proprement. */
    private fun accountLost() {
        // Clearing removes the token, pseudo and moderator flag, so the next start() shows the
        // welcome screen without a network call.
        prefs.edit().clear().apply()
        _state.value = UiState(
            screen = Screen.WELCOME,
            info = "Ce compte n'est plus utilisable sur ce téléphone " +
                "(transféré sur un autre téléphone, ou supprimé). Vous pouvez en créer un nouveau.",
        )
    }

    fun savePseudo(pseudo: String) {
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                showProfile(api.setPseudo(pseudo.trim()))
            } catch (e: ApiException) {
                if (e.unauthorized) accountLost()
                else _state.value = UiState(screen = Screen.PSEUDO, error = e.message)
            }
        }
    }

    private fun showProfile(p: Profile) {
        // The saved pseudo and flag let start() show the feed when the server cannot be reached.
        prefs.edit().putString("pseudo", p.pseudo).putBoolean("moderator", p.isModerator).apply()
        // An empty pseudo means the profile is not finished: no feed, push or update check until
        // it is set.
        if (p.pseudo.isEmpty()) {
            _state.value = UiState(screen = Screen.PSEUDO)
        } else {
            _state.value = UiState(screen = Screen.FEED, pseudo = p.pseudo, isModerator = p.isModerator)
            refresh()
            Push.register(getApplication())
            checkUpdate()
        }
    }

    /** Version installée. */
    private val installedVersion = BuildConfig.VERSION_CODE

    /** Propose de se mettre à jour si une version plus récente existe. */
    private fun checkUpdate() {
        viewModelScope.launch {
            try {
                val latest = api.latestVersion()
                // A failed check only means no banner is shown.
                if (isUpdateAvailable(installedVersion, latest)) {
                    _state.update { it.copy(update = latest) }
                }
            } catch (_: Exception) {
                // Échec : pas de bandeau.
            }
        }
    }

    fun dismissUpdate() { _state.update { it.copy(update = null) } }

    /** Adresse complète du paquet Android à télécharger. */
    fun updateUrl(info: VersionInfo): String =
        BuildConfig.SERVER_URL + info.apkPath

    // --- Alertes -------------------------------------------------------

    fun openReport(id: Long) {
        pendingOpen = id
        // On other screens the id waits. The refresh in showProfile opens it once the feed is
        // reached.
        if (_state.value.screen in listOf(Screen.FEED, Screen.NEW, Screen.DETAIL)) {
            refresh()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            try {
                val list = api.alerts()
                _state.update { it.copy(alerts = list, error = null) }
                // The id is cleared before the lookup, so an id missing from the list is dropped,
                // not retried. It is kept only while no list has loaded.
                pendingOpen?.let { id ->
                    pendingOpen = null
                    list.firstOrNull { it.id == id }?.let { open(it) }
                }
            } catch (e: ApiException) {
                if (e.unauthorized) accountLost()
                else _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun showMap(show: Boolean) = _state.update { it.copy(showMap = show) }

    fun openNew() = _state.update { it.copy(screen = Screen.NEW, error = null) }

    fun open(alert: Alert) =
        _state.update { it.copy(screen = Screen.DETAIL, selected = alert, error = null, info = null) }

    fun back() {
        // Une alerte masquée revient à la modération, les autres au journal.
        val current = _state.value
        if (current.screen == Screen.DETAIL && current.selected?.hidden == true) {
            _state.update { it.copy(screen = Screen.MODERATION, selected = null, error = null, info = null) }
            loadHidden()
            return
        }
        _state.update { it.copy(screen = Screen.FEED, selected = null, error = null, info = null) }
    }

    // --- Signalement d'abus (public) ----------------------------------

    /** Signale un abus ; l'alerte affichée est aussitôt marquée comme signalée par moi. */
    fun reportAbuse(alert: Alert) = act {
        // If this call throws, act() shows the error and the alert is not marked as reported.
        api.reportAbuse(alert.id)
        _state.update {
            it.copy(
                selected = alert.copy(reportedByMe = true),
                info = "Merci, c'est noté. L'alerte sera masquée si d'autres personnes la signalent aussi.",
            )
        }
        refresh()
    }

    // --- Modération (modérateur) --------------------------------------

    fun openModeration() {
        _state.update { it.copy(screen = Screen.MODERATION, error = null, info = null) }
        loadHidden()
    }

    fun loadHidden() = act {
        val list = api.hiddenAlerts()
        _state.update { it.copy(hiddenAlerts = list) }
    }

    /** Supprime l'alerte, puis retour au journal. */
    fun removeAlert(alert: Alert) = act {
        api.removeAlert(alert.id)
        _state.update { it.copy(screen = Screen.FEED, selected = null, info = null) }
        refresh()
    }

    /** Rétablit l'alerte : elle revient dans le journal. */
    fun restoreAlert(alert: Alert) = act {
        api.restoreAlert(alert.id)
        _state.update { it.copy(screen = Screen.MODERATION, selected = null, info = null) }
        // These two loads run as separate coroutines and may finish in either order.
        loadHidden()
        refresh()
    }

    /** Exécute une action, dont l'échec ou la perte de compte est signalé clairement. */
    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: ApiException) {
                if (e.unauthorized) accountLost()
                else _state.update { it.copy(error = e.message, info = null) }
            }
        }
    }

    fun send(draft: Draft, photo: Uri?) {
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                val bytes = if (photo != null) {
                    // A photo that cannot be prepared becomes an ApiException, so the same branch
                    // clears busy and shows the message.
                    withContext(Dispatchers.IO) { PhotoUtil.prepare(getApplication(), photo) }
                        ?: throw ApiException("Photo illisible. Choisissez-en une autre.")
                } else null
                api.createReport(draft, bytes)
                _state.update { it.copy(busy = false, screen = Screen.FEED) }
                refresh()
            } catch (e: ApiException) {
                if (e.unauthorized) accountLost()
                else _state.update { it.copy(busy = false, error = e.message) }
            }
        }
    }

    /**
     * Only ApiException gives null here. A byte array that BitmapFactory cannot decode also gives
     * null.
     */
    suspend fun photoBitmap(path: String): Bitmap? = try {
        val bytes = api.photo(path)
        withContext(Dispatchers.IO) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
    } catch (e: ApiException) {
        null
    }
}
