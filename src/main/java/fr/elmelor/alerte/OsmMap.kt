package fr.elmelor.alerte

import android.view.MotionEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

// Zoom maximal autorisé sur la carte.
private const val MAX_ZOOM = 19.0
// Cercle de "zone approximative" pour une demande d'emplacement (~150 m).
private const val APPROX_METERS = 150.0

/**
 * Carte OpenStreetMap (osmdroid) - cartes de rues, zoom + défilement au doigt.
 *
 * Usage "navigation" (par défaut) : glisser la carte (pincer pour zoomer). [onTouching] dit quand
 * le doigt est dessus, pour que l'écran parent n'intercepte pas le glissé.
 *
 * Usage "sélection" : [onPick] est appelé quand l'utilisateur *tape* un point (et appelle-le à nouveau
 * pour déplacer le marqueur). [picked] est le marqueur courant.
 *
 * La carte est limitée au site : le zoom ne peut pas dézoomer plus que la vue entière du quartier.
 */
@Composable
fun OsmMap(
    modifier: Modifier = Modifier,
    pins: List<MapPin> = emptyList(),
    picked: Pair<Double, Double>? = null,
    centerLat: Double = VILLAGE_LAT,
    centerLon: Double = VILLAGE_LON,
    zoom: Double = 15.0,  // zoom au démarrage (vue "rue")
    onPick: ((Double, Double) -> Unit)? = null,
    onPinClick: ((Long) -> Unit)? = null,
    onTouching: ((Boolean) -> Unit)? = null,
) {
    val context = LocalContext.current
    // osmdroid takes the box as north, east, south, west, so this spans latitudes 48.105 to
    // 48.1615 and longitudes 7.34 to 7.398.
    val limit = remember { BoundingBox(MAP_NORTH, MAP_EAST, MAP_SOUTH, MAP_WEST) }

    // MapView créée une seule fois et conservée entre les recompositions
    val mapView = remember {
        // remember has no keys, so later changes to centerLat, centerLon or zoom are ignored; only
        // the first values position the map.
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            isTilesScaledToDpi = true                // tuiles nettes sur écran haute résolution
            // Ne répète pas le monde quand la vue est dézoomée au-delà des limites du site.
            isHorizontalMapRepetitionEnabled = false
            isVerticalMapRepetitionEnabled = false
            setScrollableAreaLimitDouble(limit)      // impossible de sortir du site
            maxZoomLevel = MAX_ZOOM
            // Boutons + / - visibles en permanence (pas seulement au tap sur la carte).
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.ALWAYS)
            controller.setZoom(zoom)
            controller.setCenter(GeoPoint(centerLat, centerLon))
            // Dès que la vue a une taille réelle : zoom minimal = vue entière du site (impossible
            // de s'éloigner au-delà).
            addOnFirstLayoutListener { _, _, _, _, _ ->
                zoomToBoundingBox(limit, /* animate = */ false)
                // After the fit, the current zoom is the one that shows the whole site, so it
                // becomes the floor.
                val minZ = zoomLevelDouble
                minZoomLevel = minZ
                // The requested zoom is kept unless it is further out than the site. If the fit
                // gives 13.4, a zoom of 15 stays 15 and a zoom of 12 becomes 13.4.
                controller.setZoom(maxOf(zoom, minZ))
                // Fitting the box moved the center to the middle of the site, so the requested
                // center is set again.
                controller.setCenter(GeoPoint(centerLat, centerLon))
            }
            // Suit la position du doigt pour que l'écran parent ne vole pas les gestes.
            setOnTouchListener { v, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        v.parent?.requestDisallowInterceptTouchEvent(true)
                        onTouching?.invoke(true)
                    }
                    // CANCEL also ends the touch, otherwise the parent would stay blocked when a
                    // gesture is taken away.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onTouching?.invoke(false)
                }
                // Returning false leaves the event to MapView, so this listener only observes.
                false // on laisse la carte traiter le geste (pan / zoom / tap)
            }
        }
    }

    // Cycle de vie : reprendre / mettre en pause avec l'écran.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // If the map leaves mid-gesture, no UP arrives, so the "touching" state is cleared
            // here.
            onTouching?.invoke(false) // relâche l'état "doigt sur la carte"
            mapView.onDetach()
        }
    }

    AndroidView(
        factory = { mapView },
        modifier = modifier,
        update = { map ->
            map.overlays.clear()
            map.overlays.add(CopyrightOverlay(context))
            if (onPick != null) {
                map.overlays.add(MapEventsOverlay(object : MapEventsReceiver {
                    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                        onPick(p.latitude, p.longitude)
                        return true   // consommé
                    }
                    // Long presses are not consumed and stay with the map.
                    override fun longPressHelper(p: GeoPoint): Boolean = false
                }))
            }
            // Punaises : disque rouge transparent pour une zone approximative, puis pointe ancrée.
            pins.forEach { pin ->
                val pos = GeoPoint(pin.lat, pin.lon)
                if (pin.approx) {
                    map.overlays.add(Polygon(map).apply {
                        // The circle's radius is in meters, here 150 m around the pin.
                        points = Polygon.pointsAsCircle(pos, APPROX_METERS)
                        // This literal fits in an Int. The alpha byte 0x33 is 51/255, about 20%
                        // opacity.
                        fillPaint.color = 0x33C62828          // disque rouge transparent (approximatif)
                        // 0xFF... exceeds Int.MAX_VALUE, so the literal is a Long and needs
                        // toInt().
                        outlinePaint.color = 0xFFC62828.toInt() // contour rouge (cohérent avec la pointe d'épingle)
                        outlinePaint.strokeWidth = 3f
                    })
                }
                // The marker is added after its disc so the pin draws over it.
                map.overlays.add(Marker(map).apply {
                    position = pos
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM) // la pointe se plante au point
                    // Tap sur l'épingle : intercepter le geste (return true) sinon le tap retombe
                    // sur la carte dessous et onPick déplace le marqueur.
                    setOnMarkerClickListener { _, _ ->
                        onPinClick?.invoke(pin.id)
                        true
                    }
                })
            }
            picked?.let { (lat, lon) ->
                map.overlays.add(Marker(map).apply {
                    position = GeoPoint(lat, lon)
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                    // Marqueur de sélection : consommer le tap, sinon la carte dessous déplace le
                    // marqueur (comme pour les épingles existantes).
                    setOnMarkerClickListener { _, _ -> true }
                })
            }
            map.invalidate()
        },
    )
}

/**
 * Vignette "fenêtre de plan" : une petite [OsmMap] dans un cadre arrondi bordé de la couleur
 * primaire du thème. Centrée sur le site par défaut.
 */
@Composable
fun MapWindow(
    modifier: Modifier = Modifier,
    pins: List<MapPin> = emptyList(),
    picked: Pair<Double, Double>? = null,
    centerLat: Double = VILLAGE_LAT,
    centerLon: Double = VILLAGE_LON,
    zoom: Double = 15.0,  // la fenêtre s'ouvre sur la vue "rue" (cohérent avec OsmMap)
    onPick: ((Double, Double) -> Unit)? = null,
    onTouching: ((Boolean) -> Unit)? = null,
) {
    // fillMaxWidth(0.66f) and aspectRatio(0.62f) make height about 1.61 × width. A 360 dp parent
    // gives a frame of about 238 × 383 dp.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            tonalElevation = 2.dp,
            border = BorderStroke(3.dp, MaterialTheme.colorScheme.primary),
            modifier = Modifier
                .fillMaxWidth(0.66f)
                .aspectRatio(0.62f),
        ) {
            Box(contentAlignment = Alignment.TopStart, modifier = Modifier.fillMaxSize()) {
                // onPinClick is not forwarded, so a tap on a pin here is consumed and does
                // nothing.
                OsmMap(
                    pins = pins,
                    picked = picked,
                    centerLat = centerLat,
                    centerLon = centerLon,
                    zoom = zoom,
                    onPick = onPick,
                    onTouching = onTouching,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
