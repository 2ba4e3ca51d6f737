/*
 * Hosts the app's single activity and the Compose pieces it shows. On create it stores the
 * application context in a static holder, initializes two ad SDKs, registers a non-exported
 * receiver for status broadcasts and sets the content. The receiver writes each status into the
 * activity-scoped viewMain and records history on "SUCCESS"; onDestroy unregisters it, pairing the
 * onCreate registration. AppNavigation routes seven screens that all share one viewMain, starting
 * at "loading" with one-second fades. ShuffledImageLayer draws a downsampled drawable cover-fitted
 * to its box, then overlays a jittered triangle mesh where each shard shows the image displaced
 * from another shard.
 */
package com.sydetia.vnvpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.android.gms.ads.MobileAds
import com.ironsource.mediationsdk.IronSource
import kotlin.random.Random

class ActivityMain : ComponentActivity() {
    companion object {
        /**
         * Set in onCreate; being lateinit, any read before the first onCreate throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context
    }

    /** The service's status reaches the shared viewMain while this activity lives. */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The provider is owned by the activity, so this returns the activity-scoped instance,
            // creating it on first request.
            val view = ViewModelProvider(this@ActivityMain)[viewMain::class.java]
            // A broadcast without the extra returns here and leaves the previous status untouched.
            view.status = intent.getStringExtra("STATUS") ?: return
            // History is recorded only for an exact "SUCCESS" match.
            if (view.status == "SUCCESS") view.addHistory(context)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appContext = applicationContext
        MobileAds.initialize(this)
        IronSource.init(this, "vnvpn")
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, statusReceiver, IntentFilter(Utils.ACTION_STATUS), ContextCompat.RECEIVER_NOT_EXPORTED)
        setContent(content = appContent)
    }

    /** Back in the foreground: the app-open ad, which Ads holds back while another ad is up. */
    override fun onRestart() {
        super.onRestart()
        Ads.showAppOpen(this)
    }

    override fun onDestroy() {
        unregisterReceiver(statusReceiver)
        super.onDestroy()
    }
}

@Composable
fun AppNavigation(view: viewMain) {
    val navController = rememberNavController()
    // Every route receives the same navController and view, so screen state lives in that shared
    // viewMain rather than per destination.
    NavHost(navController, startDestination = "loading", enterTransition = { fadeIn(animationSpec = tween(1000)) }, exitTransition = { fadeOut(animationSpec = tween(1000)) }, popEnterTransition = { fadeIn(animationSpec = tween(1000)) }, popExitTransition = { fadeOut(animationSpec = tween(1000)) }) {
        composable("about") { ScreenAbout(navController, view) }
        composable("appfilter") { ScreenAppFilter(navController, view) }
        composable("custom") { ScreenCustom(navController, view) }
        composable("dashboard") { ScreenDashboard(navController, view) }
        composable("history") { ScreenHistory(navController, view) }
        composable("loading") { ScreenLoading(navController, view) }
        composable("servers") { ScreenServers(navController, view) }
    }
}

@Composable
fun ShuffledImageLayer(layerData: LayerData, blendMode: BlendMode) {
    val context = LocalContext.current
    // Keyed by the resource id, so decoding repeats only when the image changes; any decode
    // failure yields null and the layer draws nothing.
    val imageBitmap = remember(layerData.imageId) {
        try {
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeResource(context.resources, layerData.imageId, options)
            // Downsample large images so neither half-dimension drops below 800 px
            var sampleSize = 1
            if (options.outHeight > 800 || options.outWidth > 800) {
                val halfHeight = options.outHeight / 2
                val halfWidth = options.outWidth / 2
                // For a 4000x3000 image the halves are 2000x1500; sampleSize 2 gives 1000x750,
                // where 750 < 800 stops the loop, so the image decodes at 2000x1500. Images with
                // both sides at most 800 keep sampleSize 1.
                while (halfHeight / sampleSize >= 800 && halfWidth / sampleSize >= 800) sampleSize *= 2
            }
            options.inSampleSize = sampleSize
            options.inJustDecodeBounds = false
            BitmapFactory.decodeResource(context.resources, layerData.imageId, options)?.asImageBitmap()
        } catch (_: Exception) { null }
    }
    if (imageBitmap == null) return
    val matrixColorFilter = ColorFilter.colorMatrix(ColorMatrix(layerData.matrix))
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val canvasWidth = with(density) { maxWidth.toPx() }
        val canvasHeight = with(density) { maxHeight.toPx() }
        // Zero-sized constraints skip drawing, which also keeps the cell sizes below from being
        // zero.
        if (canvasWidth <= 0f || canvasHeight <= 0f) return@BoxWithConstraints
        // Keyed on size as well, so a resize builds a fresh random mesh and permutation.
        val (shards, shuffledIndices) = remember(layerData, canvasWidth, canvasHeight) {
            // Jittered grid of points; every cell is split into two triangular shards
            val gridSizeX = (5..10).random(); val gridSizeY = (5..10).random(); val cellWidth = canvasWidth / gridSizeX; val cellHeight = canvasHeight / gridSizeY
            // Border points stay unjittered so the mesh edges match the canvas edges; interior
            // points move up to 0.6 of a cell each way.
            val points = Array(gridSizeX + 1) { i -> Array(gridSizeY + 1) { j -> val ogX = i * cellWidth; val ogY = j * cellHeight; val offX = if (i != 0 && i != gridSizeX) (Random.nextFloat() - 0.5f) * cellWidth * 1.2f else 0f; val offY = if (j != 0 && j != gridSizeY) (Random.nextFloat() - 0.5f) * cellHeight * 1.2f else 0f; Offset(ogX + offX, ogY + offY) } }
            val generatedShards = mutableListOf<GlassShardData>()
            // Each cell is cut along its p1 to p3 diagonal; a shard's center is the mean of its
            // three vertices.
            for (i in 0 until gridSizeX) { for (j in 0 until gridSizeY) { val p1 = points[i][j]; val p2 = points[i+1][j]; val p3 = points[i+1][j+1]; val p4 = points[i][j+1]; val path1 = Path().apply { moveTo(p1.x, p1.y); lineTo(p2.x, p2.y); lineTo(p3.x, p3.y); close() }; val centroid1 = Offset((p1.x + p2.x + p3.x) / 3f, (p1.y + p2.y + p3.y) / 3f); generatedShards.add(GlassShardData(center = centroid1, path = path1)); val path2 = Path().apply { moveTo(p1.x, p1.y); lineTo(p3.x, p3.y); lineTo(p4.x, p4.y); close() }; val centroid2 = Offset((p1.x + p3.x + p4.x) / 3f, (p1.y + p3.y + p4.y) / 3f); generatedShards.add(GlassShardData(center = centroid2, path = path2)) } }
            // A permutation of the shard indices, so every shard maps to exactly one target and
            // each target is used once.
            val indices = generatedShards.indices.toList().shuffled()
            generatedShards to indices
        }
        // Scale and blend mode apply to the whole layer, so shards blend with what lies beneath
        // together with the base image.
        Canvas(modifier = Modifier.fillMaxSize().scale(layerData.scaleX, layerData.scaleY).graphicsLayer { this.blendMode = blendMode }) {
            try {
                // Cover fit takes the larger ratio: canvas 1080x1920 with image 2000x1500 gives
                // ratios 0.54 and 1.28, so 1.28 scales it to 2560x1920 and offsetX is -740,
                // cropping both sides evenly.
                val imageWidth = imageBitmap.width.toFloat(); val imageHeight = imageBitmap.height.toFloat(); val scale = maxOf(canvasWidth / imageWidth, canvasHeight / imageHeight); val scaledImageWidth = imageWidth * scale; val scaledImageHeight = imageHeight * scale; val offsetX = (canvasWidth - scaledImageWidth) / 2f; val offsetY = (canvasHeight - scaledImageHeight) / 2f; val destOffset = IntOffset(offsetX.toInt(), offsetY.toInt()); val destSize = IntSize(scaledImageWidth.toInt(), scaledImageHeight.toInt())
                // The base copy is drawn at 0.85 alpha; the shard copies below are opaque.
                drawImage(image = imageBitmap, dstOffset = destOffset, dstSize = destSize, alpha = 0.85f, colorFilter = matrixColorFilter)
                // Each shard shows the image region of a randomly chosen other shard
                for (i in shards.indices) { val originShard = shards[i]; val targetShard = shards[shuffledIndices[i]]; val dx = originShard.center.x - targetShard.center.x; val dy = originShard.center.y - targetShard.center.y; withTransform({ clipPath(originShard.path); translate(top = dy, left = dx) }) { drawImage(image = imageBitmap, dstOffset = destOffset, dstSize = destSize, colorFilter = matrixColorFilter) } }
            } catch (_: Exception) { }
        }
    }
}
