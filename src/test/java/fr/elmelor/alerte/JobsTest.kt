/*
 * Runs the app's user journeys end to end under Robolectric. Each test seeds the "session"
 * preferences and the Server routes, launches MainActivity through ActivityScenario, then waits
 * for text, taps, and inspects the requests the server recorded. The helpers cover waiting
 * (waitText and waitRequest poll for up to 5 s), tapping (scroll, then click), system back, and
 * the map: mapView walks the view tree to find the osmdroid MapView, and tapMap draws a frame,
 * then sends a down and up pair. setUp runs before every test and makes GET /reports answer an
 * empty list until a test overrides it. tearDown closes whatever scenario was opened.
 */
package fr.elmelor.alerte

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** One test a job of JOBS.md: the app started through MainActivity, against a MockWebServer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: Robolectric's default is 320x470 dp
class JobsTest {
    /**
     * The empty rule attaches to whichever activity ActivityScenario launches, so each test can
     * choose its own intent.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Tests write the token, and sometimes the pseudo, here before launch to choose where the app
     * starts. They read it back to check what the app saved or dropped.
     */
    private val session get() = app.getSharedPreferences("session", Context.MODE_PRIVATE)
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * lateinit because some tests never launch; tearDown checks isInitialized before closing.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() {
        // lifecycle keeps its first Application in a static factory; each Robolectric test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        Server.reset()
        // Server.alerts() with no arguments is the empty feed that feedList expects to show
        // "Aucune alerte pour le moment".
        Server["GET /reports"] = Server.alerts()
    }

    @After fun tearDown() { if (::scenario.isInitialized) scenario.close() }

    /**
     * The default is a plain start. push passes the notification's saved intent instead.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * onActivity runs the block synchronously on the main thread, so the local is set before it is
     * returned.
     */
    private fun activity(): Activity { lateinit var a: Activity; scenario.onActivity { a = it }; return a }

    /**
     * A stored token t1 plus a GET /me reply make the app resume without signing in. The helper
     * then waits for the greeting "Bonjour <pseudo>".
     */
    private fun signedIn(pseudo: String = "Paul", moderator: Boolean = false) {
        session.edit().putString("token", "t1").commit()
        Server["GET /me"] = """{"pseudo":"$pseudo","is_moderator":$moderator}"""
        launch()
        waitText("Bonjour $pseudo")
    }

    /**
     * Substring matching on the unmerged tree, so text inside a longer label or inside a clickable
     * card still counts. The wait fails after 5 s.
     */
    private fun waitText(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitRequest(route: String) = rule.waitUntil(5_000) { Server.received(route).isNotEmpty() }

    /**
     * Waits first, because many labels only appear once a network reply has arrived.
     */
    private fun tap(text: String, substring: Boolean = false) {
        waitText(text)
        val node = rule.onNodeWithText(text, substring, useUnmergedTree = true)
        runCatching { node.performScrollTo() } // only inside a scrolling column
        node.performClick()
    }

    /**
     * Goes through the dispatcher, so Compose BackHandlers such as the moderation screen's receive
     * it.
     */
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun mapView(): MapView {
        // A depth-first search that returns the first MapView found; the !! below fails the test
        // if there is none.
        fun find(v: View): MapView? = v as? MapView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Lets composition settle so the map view is attached before the search.
        rule.waitForIdle()
        return find(activity().window.decorView)!!
    }

    /** The finger's part: a frame drawn, then a tap at [p], just above it (where a pin's head is). */
    private fun tapMap(map: MapView, p: GeoPoint) {
        // The frame is drawn into an off-screen bitmap of the map's own size before the projection
        // is read.
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        val px = map.projection.toPixels(p, null)
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // ACTION_DOWN is 0 and ACTION_UP is 1, so the up event comes 50 ms after the down. y
            // is 10 px above the point.
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + action * 50, action, px.x.toFloat(), px.y - 10f, 0))
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS) // single tap confirmed
    }

    /**
     * Without a token, the app shows the welcome screen and creates the "alertes" channel without
     * calling the server. With a token and a GET /me delayed by 1 s, "Chargement…" shows until the
     * reply brings the greeting.
     */
    @Test fun start() {
        launch()
        waitText("Connexion")
        assertNotNull(notifications.getNotificationChannel("alertes"))
        assertTrue(Server.requests.isEmpty())
        scenario.close()

        session.edit().putString("token", "t1").commit()
        Server.routes["GET /me"] = Server.reply(200, """{"pseudo":"Paul"}""").setBodyDelay(1, TimeUnit.SECONDS)
        launch()
        rule.onNodeWithText("Chargement…").assertExists()
        waitText("Bonjour Paul")
    }

    /**
     * Fixing ANDROID_ID lets the test check the device_id sent to POST /auth/start. An empty
     * pseudo in the reply leads to the pseudo screen; a set pseudo leads straight to the feed.
     */
    @Test fun signIn() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        Server["POST /auth/start"] = """{"token":"t1","pseudo":"","is_moderator":false}"""
        launch()
        tap("Connexion")
        waitText("Choisissez votre pseudo")
        assertEquals("t1", session.getString("token", null))
        assertEquals("a1b2c3d4e5f60718", JSONObject(Server.received("POST /auth/start")[0].text()).getString("device_id"))
        scenario.close()

        // The same phone, signed out: the server finds its account by the same device id.
        session.edit().clear().commit()
        Server["POST /auth/start"] = """{"token":"t2","pseudo":"Paul","is_moderator":false}"""
        launch()
        tap("Connexion")
        waitText("Bonjour Paul")
        assertEquals("a1b2c3d4e5f60718", JSONObject(Server.received("POST /auth/start")[1].text()).getString("device_id"))
    }

    /**
     * Two letters keep Valider disabled. The input "abc " is sent trimmed as "abc". After the 409,
     * the server's message shows, and the same Valider is tapped again once the route answers
     * success.
     */
    @Test fun choosePseudo() {
        session.edit().putString("token", "t1").commit()
        Server["GET /me"] = """{"pseudo":""}"""
        Server.routes["PUT /me/pseudo"] = Server.reply(409, """{"error":"Ce pseudo est déjà pris."}""")
        launch()
        waitText("Choisissez votre pseudo")
        rule.onNode(hasSetTextAction()).performTextInput("ab")
        rule.onNodeWithText("Valider").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("c ")
        tap("Valider")
        waitText("Ce pseudo est déjà pris.")

        Server["PUT /me/pseudo"] = """{"pseudo":"abc"}"""
        tap("Valider")
        waitText("Bonjour abc")
        assertEquals("abc", JSONObject(Server.received("PUT /me/pseudo").last().text()).getString("pseudo"))
    }

    /**
     * A 401 on GET /me at launch drops the token and returns to the welcome screen with a message.
     * A dropped connection instead keeps the saved pseudo, shows the feed and adds a connection
     * error.
     */
    @Test fun resumeAtLaunch() {
        session.edit().putString("token", "t1").putString("pseudo", "Paul").commit()
        Server.routes["GET /me"] = Server.reply(401, """{"error":"Session inconnue."}""")
        launch()
        waitText("Ce compte n'est plus utilisable")
        rule.onNodeWithText("Connexion").assertExists()
        assertNull(session.getString("token", null))
        scenario.close()

        session.edit().putString("token", "t1").putString("pseudo", "Paul").commit()
        Server.routes["GET /me"] = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        launch()
        waitText("Pas de connexion au serveur")
        rule.onNodeWithText("Bonjour Paul").assertExists()
    }

    /**
     * Every visit to the transfer-out screen asks POST /me/transfer for a code, so two visits make
     * two requests. Both "C'est fait" and system back return to the feed.
     */
    @Test fun moveAccountOut() {
        Server["POST /me/transfer"] = """{"code":"AB12CD34"}"""
        signedIn()
        tap("Déplacer mon compte")
        waitText("AB12CD34")
        tap("C'est fait", substring = true)
        waitText("Bonjour Paul")

        tap("Déplacer mon compte")
        waitText("AB12CD34")
        back()
        waitText("Bonjour Paul")
        assertEquals(2, Server.received("POST /me/transfer").size)
    }

    /**
     * "ab12-cd3" holds only seven code characters and leaves Valider disabled; one more completes
     * it. The code is sent exactly as typed, lower case and dash kept. A 400 keeps the recovery
     * screen and shows the server's error.
     */
    @Test fun moveAccountIn() {
        Server.routes["POST /auth/transfer"] = Server.reply(400, """{"error":"Code inconnu ou déjà utilisé."}""")
        launch()
        tap("J'ai déjà un compte")
        rule.onNode(hasSetTextAction()).performTextInput("ab12-cd3")
        rule.onNodeWithText("Valider").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("4")
        tap("Valider")
        waitText("Code inconnu ou déjà utilisé.")
        rule.onNodeWithText("Récupération de compte").assertExists()

        Server["POST /auth/transfer"] = """{"token":"t2","pseudo":"Paul","is_moderator":false}"""
        tap("Valider")
        waitText("Bonjour Paul")
        assertEquals("t2", session.getString("token", null))
        assertEquals("ab12-cd34", JSONObject(Server.received("POST /auth/transfer").last().text()).getString("code"))
    }

    /**
     * Advancing the Compose clock by 30 s sets off the feed's own reload, which now returns no
     * alerts. Rafraîchir then reloads on demand.
     */
    @Test fun feedList() {
        Server["GET /reports"] = Server.alerts(Server.alert(1, extra = ""","city":"Munster","description":"Fourgon blanc""""))
        signedIn()
        waitText("ALERTE DE TYPE : VÉHICULE SUSPECT")
        rule.onNodeWithText("Commune Munster").assertExists()
        rule.onNodeWithText("Fourgon blanc").assertExists()
        rule.onNodeWithText("heures", substring = true).assertExists()

        Server["GET /reports"] = Server.alerts()
        rule.mainClock.advanceTimeBy(30_000)
        waitText("Aucune alerte pour le moment")
        Server["GET /reports"] = Server.alerts(Server.alert(2, type = "person"))
        tap("Rafraîchir")
        waitText("ALERTE DE TYPE : PERSONNE SUSPECTE")
    }

    /**
     * Alert 1 is approximate, so it gets a Polygon on top of its Marker; alert 2 gets only a
     * Marker. Tapping near 48.128, 7.37 opens the person alert's detail.
     */
    @Test fun feedMap() {
        Server["GET /reports"] = Server.alerts(Server.alert(1, extra = ""","approx":true"""), Server.alert(2, type = "person"))
        signedIn()
        waitText("PERSONNE SUSPECTE")
        tap("Carte")
        val map = mapView()
        // The user agent set in MainActivity.onCreate must be one the MAPNIK tile policy accepts.
        assertTrue(TileSourceFactory.MAPNIK.tileSourcePolicy.acceptsUserAgent(Configuration.getInstance().userAgentValue))
        assertEquals(2, map.overlays.count { it is Marker })
        assertEquals(1, map.overlays.count { it is Polygon })
        tapMap(map, GeoPoint(48.128, 7.37))
        waitText("Signalé par Jean")
        rule.onNodeWithText("Personne suspecte").assertExists()
    }

    /**
     * On the vehicle form, the count and vehicle-kind questions show and the "what happened"
     * question does not. Sending stays disabled until a point is placed on the map.
     */
    @Test fun newReport() {
        Server["POST /reports"] = Server.alert(5, author = "Paul")
        signedIn()
        tap("SIGNALER UNE ALERTE")
        tap("Véhicule suspect")
        waitText("Quel véhicule ?")
        rule.onNodeWithText("Combien de personnes ?").assertExists()
        rule.onNodeWithText("Que s'est-il passé ?").assertDoesNotExist()
        rule.onNodeWithText("ENVOYER L'ALERTE").assertIsNotEnabled()

        tapMap(mapView(), GeoPoint(48.13, 7.37))
        waitText("Point placé")
        tap("Camionnette")
        tap("3 ou plus")
        // onNode requires a single match, so this is the form's only toggle, the one that makes
        // approx "1" in the sent form.
        rule.onNode(isToggleable()).performScrollTo().performClick()

        // The camera's part: it writes a sideways picture where the app asked, and answers OK.
        tap("Prendre")
        // The camera intent the app started. Answering it RESULT_OK with an empty Intent stands
        // for a camera that wrote to the requested output.
        val asked = shadowOf(activity()).nextStartedActivityForResult.intent
        val picture = File(app.cacheDir, "photos/capture.jpg")
        ImageIO.write(BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", picture)
        shadowOf(activity()).receiveResult(asked, Activity.RESULT_OK, Intent())
        waitText("Photo ajoutée")

        Server["GET /reports"] = Server.alerts(Server.alert(5, author = "Paul"))
        rule.onNodeWithText("ENVOYER L'ALERTE").assertIsEnabled()
        tap("ENVOYER L'ALERTE")
        waitText("ALERTE DE TYPE : VÉHICULE SUSPECT")
        val form = Server.received("POST /reports").single().text()
        for (field in listOf("type" to "vehicle", "count" to "3plus", "vehicle_kind" to "van", "approx" to "1")) {
            // Each multipart field is matched with its exact Content-Length; count "3plus" needs
            // Content-Length: 5.
            assertTrue(field.toString(), form.contains("name=\"${field.first}\"\r\nContent-Length: ${field.second.length}\r\n\r\n${field.second}\r\n"))
        }
        // Only requires the lat field to start with 48.13, whatever its length.
        assertTrue(Regex("name=\"lat\"\r\nContent-Length: \\d+\r\n\r\n48\\.13").containsMatchIn(form))
        assertTrue(form.contains("filename=\"photo.jpg\"\r\nContent-Type: image/jpeg"))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // LEGACY decodes any bytes into a picture
    @Test fun newReportWithUnreadablePhoto() {
        signedIn()
        tap("SIGNALER UNE ALERTE")
        tap("Autre")
        tapMap(mapView(), GeoPoint(48.13, 7.37))
        tap("Choisir")
        // A text file handed back as the chosen photo. Sending fails with the unreadable-photo
        // message, makes no POST /reports, and leaves the send button enabled.
        val notAPicture = File(app.cacheDir, "notes.txt").apply { writeText("pas une image") }
        val asked = shadowOf(activity()).nextStartedActivityForResult.intent
        shadowOf(activity()).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notAPicture)))
        tap("ENVOYER L'ALERTE")
        waitText("Photo illisible. Choisissez-en une autre.")
        assertTrue(Server.received("POST /reports").isEmpty())
        rule.onNodeWithText("ENVOYER L'ALERTE").assertIsEnabled()
    }

    @Test fun alertDetail() {
        // An 8x8 JPEG served as the alert's photo. The detail must fetch it with the session token
        // as a Bearer header.
        val jpeg = Buffer().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it.outputStream()) }
        Server.routes["GET /photos/1.jpg"] = MockResponse().setBody(jpeg)
        Server["GET /reports"] = Server.alerts(Server.alert(1, extra = ""","approx":true,"photo":"/photos/1.jpg""""))
        signedIn()
        tap("ALERTE DE TYPE", substring = true)
        waitText("Signalé par Jean")
        // Substring checks, so the bullets and the age's trailing parenthesis need not match a
        // whole line.
        for (text in listOf("Véhicule suspect", "il y a 10 min (", "• En cours en ce moment", "• 2 personnes", "• Camionnette", "Zone approximative")) {
            rule.onNodeWithText(text, substring = true).assertExists()
        }
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Photo de l'alerte")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Bearer t1", Server.received("GET /photos/1.jpg").single().getHeader("Authorization"))
        assertEquals(1, mapView().overlays.count { it is Marker })
    }

    @Test fun reportAbuse() {
        Server["GET /reports"] = Server.alerts(Server.alert(1))
        Server["POST /reports/1/abuse"] = "{}"
        signedIn()
        tap("ALERTE DE TYPE", substring = true)
        tap("Signaler un abus")
        waitText("Signaler un abus ?")
        tap("Signaler")
        waitText("Merci, c'est noté.")
        // After a successful report, the button is gone from the detail.
        rule.onNodeWithText("Signaler un abus").assertDoesNotExist()
        assertEquals(1, Server.received("POST /reports/1/abuse").size)
        // The reporter is no moderator: leaving the alert goes back to the feed.
        tap("Retour")
        waitText("Bonjour Paul")
        assertTrue(Server.received("GET /moderation/reports").isEmpty())
    }

    /**
     * Hidden alert 3 opens on tap, and back returns to the hidden list; restoring it then empties
     * the list. From the feed, a moderator can remove alert 1 after confirming, which returns to
     * the feed.
     */
    @Test fun moderation() {
        Server["GET /moderation/reports"] =
            Server.alerts(Server.alert(3, type = "burglary", extra = ""","hidden_by":"abuse","abuse_count":4"""))
        Server["GET /reports"] = Server.alerts(Server.alert(1))
        Server["POST /moderation/reports/3/restore"] = "{}"
        Server["POST /moderation/reports/1/remove"] = "{}"
        signedIn(moderator = true)
        tap("Espace modérateur")
        waitText("Masquée automatiquement (4 signalements d'abus)")
        tap("Cambriolage ou tentative")
        waitText("Rétablir cette alerte")
        back()
        waitText("Alertes masquées")

        // Set before tapping, so the list shown after the restore comes back empty.
        Server["GET /moderation/reports"] = Server.alerts()
        tap("Rétablir")
        waitRequest("POST /moderation/reports/3/restore")
        waitText("Aucune alerte masquée.")
        back()
        tap("ALERTE DE TYPE", substring = true)
        tap("Retirer cette alerte")
        waitText("Retirer cette alerte ?")
        tap("Retirer")
        waitRequest("POST /moderation/reports/1/remove")
        waitText("Bonjour Paul")
    }

    /**
     * A version reply with code 3 makes the offer appear. Télécharger sends a view intent for the
     * apk path joined to the server URL, and Plus tard hides the offer.
     */
    @Test fun updateOffer() {
        Server["GET /version.json"] = """{"version_code":3,"version_name":"0.3","apk":"/alerte-0.3.apk"}"""
        signedIn()
        waitText("Une nouvelle version est disponible (0.3).")
        tap("Télécharger")
        val browser = shadowOf(app as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Server.url + "/alerte-0.3.apk", browser.dataString)
        tap("Plus tard")
        rule.onNodeWithText("Une nouvelle version", substring = true).assertDoesNotExist()
    }

    /**
     * onNewToken sends the token to PUT /me/device and keeps it for Push.savedToken. A message
     * carrying report_id posts a notification on "alertes". Launching that notification's content
     * intent opens report 2.
     */
    @Test fun push() {
        session.edit().putString("token", "t1").commit()
        Server["PUT /me/device"] = "{}"
        val service = Robolectric.setupService(FcmService::class.java)
        service.onNewToken("fcm-1")
        waitRequest("PUT /me/device")
        assertEquals("fcm-1", JSONObject(Server.received("PUT /me/device").single().text()).getString("token"))
        assertEquals("fcm-1", Push.savedToken(app))

        // Granted before the message arrives, so the posted notification can be read back.
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Alerte")
            putString("gcm.n.body", "Personne suspecte")
            putString("report_id", "2")
        }))
        val shown = shadowOf(notifications).allNotifications.single()
        assertEquals("alertes", shown.channelId)

        // The tap on the notification: its intent starts the app, which opens the report.
        Server["GET /me"] = """{"pseudo":"Paul"}"""
        Server["GET /reports"] = Server.alerts(Server.alert(1), Server.alert(2, type = "person"))
        launch(shadowOf(shown.contentIntent).savedIntent)
        waitText("Signalé par Jean")
        rule.onNodeWithText("Personne suspecte").assertExists()
    }

    @Test fun notificationsOff() {
        signedIn()
        // The device's part: Firebase set up (without auto-init, which would go online) and
        // notifications turned off for the app.
        app.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE).edit().putBoolean("auto_init", false).commit()
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("k").setProjectId("p").build())
        try {
            shadowOf(notifications).setNotificationsEnabled(false)
            // Recreating the activity runs the app's start-up checks again under the disabled
            // setting.
            scenario.recreate()
            waitText("Les notifications sont désactivées")
            assertTrue(shadowOf(activity()).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
            tap("Autoriser les notifications")
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app as Application).nextStartedActivity.action)
        } finally {
            // Deleted in finally, so a failing assertion still leaves no FirebaseApp behind for
            // other tests.
            FirebaseApp.getInstance().delete()
        }
    }
}
