/*
 * Checks the rules beneath the screens directly: Api error mapping and request bodies,
 * AppViewModel's reactions to failures, the helpers timeAgo, transferCodeIsComplete,
 * isUpdateAvailable and hiddenReason, JSON parsing, labels, the device id and photo preparation.
 * The Api is built against Server.url with a token supplier that always returns "t1". settle pumps
 * the main looper until a condition holds, since the view model's network results land there.
 */
package fr.elmelor.alerte

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val session get() = app.getSharedPreferences("session", Context.MODE_PRIVATE)
    /**
     * The lambda supplies the token for the calls that send one; here it gives "t1" every time.
     */
    private val api = Api(Server.url) { "t1" }

    @Before fun setUp() = Server.reset()

    /**
     * runBlocking makes the suspend call synchronous. assertThrows fails the test if nothing is
     * thrown or another type is.
     */
    private fun apiError(block: suspend () -> Unit): ApiException =
        assertThrows(ApiException::class.java) { runBlocking { block() } }

    /** Runs the main looper until [done], as the app's coroutines come back from the network. */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            // Fails after 5 s instead of hanging.
            check(System.currentTimeMillis() < end) { "not settled" }
            Thread.sleep(20)
            // Idling runs the main-thread work posted by finished requests.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * A JSON error field is shown as it is. A body that is not JSON, or an empty error field,
     * falls back to "Erreur du serveur (code)": an HTML 503 gives "Erreur du serveur (503)".
     */
    @Test fun apiErrors() {
        Server.routes["GET /me"] = Server.reply(409, """{"error":"Pseudo déjà pris."}""")
        assertEquals("Pseudo déjà pris.", apiError { api.me() }.message)
        Server.routes["GET /me"] = Server.reply(503, "<html>Indisponible</html>")
        assertEquals("Erreur du serveur (503)", apiError { api.me() }.message)
        Server.routes["GET /me"] = Server.reply(500, """{"error":""}""")
        assertEquals("Erreur du serveur (500)", apiError { api.me() }.message)

        // Only a 401 on a call that sends the token means the account is gone.
        Server.routes["GET /me"] = Server.reply(401, """{"error":"Session inconnue."}""")
        assertTrue(apiError { api.me() }.unauthorized)
        Server.routes["POST /auth/start"] = Server.reply(401, """{"error":"Refusé."}""")
        assertFalse(apiError { api.start("d1") }.unauthorized)
        // start sends no Authorization header, which is why its 401 does not mark the account as
        // lost.
        assertNull(Server.received("POST /auth/start").single().getHeader("Authorization"))

        // An address with nothing listening refuses the connection, which maps to the connection
        // message.
        val refused = apiError { Api("http://127.0.0.1:1") { null }.me() }
        assertEquals("Pas de connexion au serveur. Réessayez.", refused.message)
    }

    @Test fun apiBodies() = runBlocking {
        // An empty success body is fine where the reply is not read.
        Server.routes["PUT /me/device"] = Server.reply(200, "")
        api.registerDevice("fcm-1")
        assertEquals("Bearer t1", Server.received("PUT /me/device").single().getHeader("Authorization"))

        Server["POST /reports"] = Server.alert(7, type = "other")
        // approx false is sent as "0", and a null photo leaves the photo part out of the form.
        val sent = api.createReport(Draft("other", "over", "1", "car", "attempt", 48.1, 7.3, false), null)
        assertEquals(7L, sent.id)
        val form = Server.received("POST /reports").single().text()
        assertTrue(form.contains("name=\"approx\"\r\nContent-Length: 1\r\n\r\n0\r\n"))
        assertFalse(form.contains("name=\"photo\""))
    }

    @Test fun viewModelFailures() {
        // A failure other than 401, with no saved pseudo: welcome with the error, the account kept.
        session.edit().putString("token", "t1").commit()
        Server.routes["GET /me"] = Server.reply(500, "")
        val vm = AppViewModel(app)
        // The view model starts its GET /me when constructed; settle waits for the error that the
        // call sets.
        settle { vm.state.value.error != null }
        assertEquals(Screen.WELCOME, vm.state.value.screen)
        assertEquals("Erreur du serveur (500)", vm.state.value.error)
        assertEquals("t1", session.getString("token", null))

        // A failed abuse report shows the error and leaves the alert unmarked.
        val alert = Alert.fromJson(Server.alert(4))
        vm.open(alert)
        Server.routes["POST /reports/4/abuse"] = Server.reply(409, """{"error":"Déjà signalée."}""")
        vm.reportAbuse(alert)
        settle { vm.state.value.error == "Déjà signalée." }
        assertFalse(vm.state.value.selected!!.reportedByMe)

        // A 401 on any later call loses the account.
        Server.routes["PUT /me/pseudo"] = Server.reply(401, "")
        vm.savePseudo("Paul")
        settle { session.getString("token", null) == null }
        assertTrue(vm.state.value.info!!.startsWith("Ce compte n'est plus utilisable"))
    }

    /**
     * openReport(9) reloads the list. Id 9 is not in the reloaded list, so the request is dropped,
     * and when 9 shows up after a later refresh the screen still stays FEED.
     */
    @Test fun openReportDropsAnIdMissingFromTheList() {
        session.edit().putString("token", "t1").commit()
        Server["GET /me"] = """{"pseudo":"Paul"}"""
        Server["GET /reports"] = Server.alerts(Server.alert(1))
        val vm = AppViewModel(app)
        settle { vm.state.value.alerts.isNotEmpty() }
        Server["GET /reports"] = Server.alerts(Server.alert(1), Server.alert(2))
        vm.openReport(9)
        settle { vm.state.value.alerts.size == 2 }
        Server["GET /reports"] = Server.alerts(Server.alert(1), Server.alert(2), Server.alert(9))
        vm.refresh()
        settle { vm.state.value.alerts.size == 3 }
        assertEquals(Screen.FEED, vm.state.value.screen)
    }

    /**
     * timeAgo rounds down: 59 s is "à l'instant", 60 s "il y a 1 min", 3599 s "il y a 59 min", 86
     * 400 s "il y a 1 j". A createdAt in the future also gives "à l'instant".
     */
    @Test fun modelRules() {
        assertEquals("à l'instant", timeAgo(1000, 1059))
        assertEquals("il y a 1 min", timeAgo(1000, 1060))
        assertEquals("il y a 59 min", timeAgo(0, 3599))
        assertEquals("il y a 1 h", timeAgo(0, 3600))
        assertEquals("il y a 23 h", timeAgo(0, 86_399))
        assertEquals("il y a 1 j", timeAgo(0, 86_400))
        assertEquals("à l'instant", timeAgo(2000, 1000))

        // Case, spaces and a dash are ignored; exactly eight characters make a complete code, so
        // seven or nine do not.
        assertTrue(transferCodeIsComplete("ab12-cd34"))
        assertTrue(transferCodeIsComplete(" AB12 CD34 "))
        assertFalse(transferCodeIsComplete("AB12-CD3"))
        assertFalse(transferCodeIsComplete("AB12CD345"))

        assertTrue(isUpdateAvailable(2, VersionInfo(3, "0.3", "/a.apk")))
        assertFalse(isUpdateAvailable(2, VersionInfo(2, "0.2", "/a.apk")))

        // An empty hidden_by gives no reason and counts as not hidden.
        fun hidden(by: String) = Alert.fromJson(Server.alert(1, extra = ""","hidden_by":"$by","abuse_count":5"""))
        assertEquals("Masquée automatiquement (5 signalements d'abus)", hiddenReason(hidden("abuse")))
        assertEquals("Retirée par un modérateur", hiddenReason(hidden("moderator")))
        assertEquals("", hiddenReason(hidden("")))
        assertFalse(hidden("").hidden)
    }

    /**
     * The apk path must be a path on the server. An absolute URL, a scheme-relative URL or a
     * missing apk falls back to "/alerte-elmelor.apk". A missing version_code throws.
     */
    @Test fun parsing() {
        fun apk(json: String) = VersionInfo.fromJson(JSONObject(json)).apkPath
        assertEquals("/alerte-0.3.apk", apk("""{"version_code":3,"apk":"/alerte-0.3.apk"}"""))
        assertEquals("/alerte-elmelor.apk", apk("""{"version_code":3,"apk":"https://ailleurs.example/x.apk"}"""))
        assertEquals("/alerte-elmelor.apk", apk("""{"version_code":3,"apk":"//ailleurs.example/x.apk"}"""))
        assertEquals("/alerte-elmelor.apk", apk("""{"version_code":3}"""))
        assertThrows(JSONException::class.java) { VersionInfo.fromJson(JSONObject("""{"apk":"/a.apk"}""")) }

        val a = Alert.fromJson(JSONObject("""{"id":3,"lat":48.1,"lon":7.3,"created_at":100,"type":"burglary"}"""))
        // Optional alert fields default to empty strings, false or 0; a missing id throws.
        assertEquals(listOf("", "", false, 0, "", "", ""), listOf(a.author, a.photo, a.reportedByMe, a.abuseCount, a.hiddenBy, a.city, a.description))
        assertEquals("Cambriolage ou tentative", a.typeLabel)
        assertThrows(JSONException::class.java) { Alert.fromJson(JSONObject("""{"lat":48.1,"lon":7.3,"created_at":100}""")) }
    }

    @Test fun labels() {
        // The same alert with only type and ongoing changed. Vehicles list ongoing, count and
        // kind; persons list ongoing and count; burglaries list ongoing and outcome. An other-type
        // alert with an unknown ongoing value lists nothing.
        fun details(type: String, ongoing: String = "recent") = Labels.details(
            Alert.fromJson(Server.alert(1, type).put("ongoing", ongoing).put("outcome", "done")))
        assertEquals(listOf("Il y a quelques minutes", "2 personnes", "Camionnette"), details("vehicle"))
        assertEquals(listOf("En cours en ce moment", "2 personnes"), details("person", "now"))
        assertEquals(listOf("Il y a quelques minutes", "Effectué"), details("burglary"))
        assertEquals(listOf<String>(), details("other", "plus tard"))
        // An unknown type code gets the generic label "Alerte".
        assertEquals("Alerte", Labels.type("inconnu"))
    }

    @Test fun deviceIdFallsBackOnTheKnownBrokenId() {
        // The result must be 32 lower-case hex characters, and the same on a second call.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val id = DeviceId.get(app)
        assertTrue(id.matches(Regex("[0-9a-f]{32}")))
        assertEquals(id, DeviceId.get(app))
    }

    /**
     * A 4000x2000 picture tagged with EXIF orientation 6 comes back upright at 800x1600: red on
     * top, blue below. Its orientation tag is cleared to 0, since the pixels are already turned.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun photoTurnedUprightAndShrunk() {
        // A camera's sideways picture: left half red, right half blue, to be turned a quarter clockwise.
        val file = File(app.cacheDir, "side.jpg")
        val side = Bitmap.createBitmap(4000, 2000, Bitmap.Config.ARGB_8888)
        for (x in 0 until 4000) for (y in 0 until 2000) side.setPixel(x, y, if (x < 2000) Color.RED else Color.BLUE)
        file.outputStream().use { side.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }

        val bytes = PhotoUtil.prepare(app, Uri.fromFile(file))!!
        val upright = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(800 to 1600, upright.width to upright.height)
        assertEquals(Color.RED, nearest(upright.getPixel(400, 100)))
        assertEquals(Color.BLUE, nearest(upright.getPixel(400, 1500)))
        assertEquals(0, ExifInterface(bytes.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
    }

    /**
     * JPEG shifts exact colours, so a pixel is classed by whichever of red or blue dominates.
     */
    private fun nearest(c: Int) = if (Color.red(c) > Color.blue(c)) Color.RED else Color.BLUE
}
