package fr.elmelor.alerte

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client HTTP du serveur Alerte. Chaque appel remonte soit la donnée, soit
 * une [ApiException].
 */
class Api(
    private val baseUrl: String,
    private val token: () -> String?, // bearer courant, s'il y en a un
) {
    /**
     * The 30-second limit covers the whole call, including reading the body.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    private val json = "application/json".toMediaType()

    /** Ouvre un compte pour cette installation ; renvoie le token et le profil. */
    suspend fun start(deviceId: String): Pair<String, Profile> {
        val body = JSONObject().put("device_id", deviceId)
        // No token exists yet, so none is sent.
        val r = call("POST", "/auth/start", body, withAuth = false)
        return r.getString("token") to profile(r)
    }

    /** Transfère le compte porté par [code] sur cette installation. */
    suspend fun transferIn(code: String, deviceId: String): Pair<String, Profile> {
        val body = JSONObject().put("code", code).put("device_id", deviceId)
        val r = call("POST", "/auth/transfer", body, withAuth = false)
        return r.getString("token") to profile(r)
    }

    /** Génère le code de transfert du compte courant. */
    suspend fun transferOut(): String = call("POST", "/me/transfer", JSONObject()).getString("code")

    /** Profil du compte courant. */
    suspend fun me(): Profile = profile(call("GET", "/me", null))

    /** Change le pseudo du compte courant ; renvoie le profil mis à jour. */
    suspend fun setPseudo(pseudo: String): Profile =
        profile(call("PUT", "/me/pseudo", JSONObject().put("pseudo", pseudo)))

    /** Enregistre ou actualise le jeton FCM. */
    suspend fun registerDevice(fcmToken: String) {
        // This bypasses call because the reply is not parsed, so an empty success body cannot fail
        // JSON parsing.
        request("PUT", "/me/device", JSONObject().put("token", fcmToken).toString().toRequestBody(json))
    }

    /** Retire un jeton FCM. */
    suspend fun unregisterDevice(fcmToken: String) {
        request("DELETE", "/me/device", JSONObject().put("token", fcmToken).toString().toRequestBody(json))
    }

    /** Déclarations visibles. */
    suspend fun alerts(): List<Alert> {
        val arr = call("GET", "/reports", null).getJSONArray("reports")
        return List(arr.length()) { Alert.fromJson(arr.getJSONObject(it)) }
    }

    /** Dépose une déclaration (multipart : champs + photo optionnelle en JPEG). */
    suspend fun createReport(d: Draft, photoJpeg: ByteArray?): Alert {
        val form = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("type", d.type)
            .addFormDataPart("ongoing", d.ongoing)
            .addFormDataPart("count", d.count)
            .addFormDataPart("vehicle_kind", d.vehicleKind)
            .addFormDataPart("outcome", d.outcome)
            .addFormDataPart("lat", d.lat.toString())
            .addFormDataPart("lon", d.lon.toString())
            .addFormDataPart("approx", if (d.approx) "1" else "0")
        if (photoJpeg != null) {
            form.addFormDataPart("photo", "photo.jpg", photoJpeg.toRequestBody("image/jpeg".toMediaType()))
        }
        val rep = request("POST", "/reports", form.build())
        return Alert.fromJson(JSONObject(String(rep)))
    }

    /** Informations de version (`/version.json`, sans authentification). */
    suspend fun latestVersion(): VersionInfo {
        val rep = request("GET", "/version.json", null, withAuth = false)
        return VersionInfo.fromJson(JSONObject(String(rep)))
    }

    /** Signale une déclaration abusive. */
    suspend fun reportAbuse(id: Long) {
        // OkHttp rejects a POST without a body, hence the empty one.
        request("POST", "/reports/$id/abuse", ByteArray(0).toRequestBody(null))
    }

    /** Déclarations masquées (fil de modération). */
    suspend fun hiddenAlerts(): List<Alert> {
        val arr = call("GET", "/moderation/reports", null).getJSONArray("reports")
        return List(arr.length()) { Alert.fromJson(arr.getJSONObject(it)) }
    }

    /** Décide du retrait d'une déclaration masquée (modérateurs). */
    suspend fun removeAlert(id: Long) {
        request("POST", "/moderation/reports/$id/remove", ByteArray(0).toRequestBody(null))
    }

    /** Rétablit une déclaration masquée (modérateurs). */
    suspend fun restoreAlert(id: Long) {
        request("POST", "/moderation/reports/$id/restore", ByteArray(0).toRequestBody(null))
    }

    /** Octets d'un chemin de photo (`/photos/…`). */
    suspend fun photo(path: String): ByteArray = request("GET", path, null)

    /**
     * A missing pseudo becomes "" and a missing flag false.
     */
    private fun profile(o: JSONObject): Profile =
        Profile(o.optString("pseudo"), o.optBoolean("is_moderator"))

    // --- transport ----------------------------------------------------------

    private suspend fun call(method: String, path: String, body: JSONObject?, withAuth: Boolean = true): JSONObject {
        val reqBody = body?.toString()?.toRequestBody(json)
        val rep = request(method, path, reqBody, withAuth)
        // An empty or non-JSON success body throws JSONException here, not ApiException.
        return JSONObject(String(rep))
    }

    /** Exécute la requête et renvoie le corps ; lève [ApiException] sinon. */
    private suspend fun request(method: String, path: String, body: RequestBody?, withAuth: Boolean = true): ByteArray =
        withContext(Dispatchers.IO) {
            // The path is appended verbatim, so it must begin with "/", as the photo paths do.
            val b = Request.Builder().url(baseUrl + path).method(method, body)
            // The token is read on every request, so a token set after construction is picked up;
            // with no token no header is sent.
            if (withAuth) token()?.let { b.header("Authorization", "Bearer $it") }
            try {
                http.newCall(b.build()).execute().use { resp ->
                    val bytes = resp.body?.bytes() ?: ByteArray(0)
                    // Returning from inside use still closes the response before the bytes leave.
                    if (resp.isSuccessful) return@withContext bytes
                    // A non-JSON error body makes runCatching yield "", and an empty "error" field
                    // falls back to the status code, e.g. "Erreur du serveur (503)".
                    val msg = runCatching { JSONObject(String(bytes)).optString("error") }
                        .getOrDefault("")
                        .ifEmpty { "Erreur du serveur (${resp.code})" }
                    // Le second argument marque un 401 sur un appel authentifié.
                    throw ApiException(msg, resp.code == 401 && withAuth)
                }
            } catch (e: IOException) {
                // Timeouts, including the 30-second call timeout, surface as IOException here and
                // all collapse into one generic retry message.
                throw ApiException("Pas de connexion au serveur. Réessayez.")
            }
        }
}
