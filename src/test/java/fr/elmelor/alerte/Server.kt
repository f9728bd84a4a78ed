/*
 * Answers the app's HTTP calls from one MockWebServer, started on first use of the object, and
 * logs every request it receives. Tests fill routes, run the app, check received or text, then
 * call reset, since both collections are shared for the whole run.
 */
package fr.elmelor.alerte

import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/** MockWebServer on loopback, answering as the app's server does; `alerte.server` points at it. */
object Server {
    private val web = MockWebServer()
    /** "METHOD /path" → reply; anything else is a 404 with an error body. */
    val routes = Collections.synchronizedMap(mutableMapOf<String, MockResponse>())
    val requests: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())
    val url: String

    init {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // The key includes any query string, so a route must match it exactly.
                return routes["${request.method} ${request.path}"] ?: reply(404, """{"error":"Introuvable"}""")
            }
        }
        web.start()
        url = web.url("/").toString().removeSuffix("/")
        // Read once by BuildConfig, before the app makes its first request.
        System.setProperty("alerte.server", url)
    }

    fun reset() { routes.clear(); requests.clear() }

    fun reply(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)

    /**
     * Allows Server["GET /x"] = json; any value is sent through toString with status 200.
     */
    operator fun set(route: String, body: Any) { routes[route] = reply(200, body.toString()) }

    fun received(route: String) = requests.filter { "${it.method} ${it.path}" == route }

    /**
     * Latitude grows with id (id 5 gives 48.14), so alerts sit at distinct points; created_at is
     * ten minutes ago, in epoch seconds; extra must begin with a comma.
     */
    fun alert(id: Long, type: String = "vehicle", author: String = "Jean", extra: String = "") = JSONObject(
        """{"id":$id,"type":"$type","author":"$author","lat":${48.12 + id * 0.004},"lon":7.37,"ongoing":"now",
           "count":"2","vehicle_kind":"van","created_at":${System.currentTimeMillis() / 1000 - 600}$extra}""")

    fun alerts(vararg a: JSONObject) = JSONObject().put("reports", JSONArray(a.toList()))
}

/**
 * Reads a clone of the buffer, so the body can be read again.
 */
fun RecordedRequest.text(): String = body.clone().readUtf8()
