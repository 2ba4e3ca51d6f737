package com.sydetia.vnvpn

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.ironsource.mediationsdk.ads.nativead.LevelPlayMediaView
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd
import com.ironsource.mediationsdk.ads.nativead.NativeAdLayout
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import java.util.WeakHashMap

/**
 * Cache of inflated, registered layouts keyed by ad, so the same ad reuses one layout and is
 * registered once. Keys are weak, so an entry can go once the ad is no longer referenced
 * elsewhere.
 */
private val cacheNativeAdIs = WeakHashMap<LevelPlayNativeAd, NativeAdLayout>()

@Composable
fun BannerAd(view: AdView?, modifier: Modifier = Modifier) {
    val alphaAnim = remember { Animatable(0f) }
    LaunchedEffect(view) {
        if (view == null) return@LaunchedEffect
        // Each new non-null value restarts the fade from fully transparent to opaque over 1000 ms.
        // A null value returns early and leaves alpha as it was.
        alphaAnim.snapTo(0f)
        alphaAnim.animateTo(1f, animationSpec = tween(1000))
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        view?.let { adView ->
            // Dùng AndroidView để nhúng AdView (Legacy View) vào Compose
            AndroidView(
                factory = { _ ->
                    val parentView = adView.parent as? ViewGroup
                    parentView?.removeView(adView)
                    adView
                },
                modifier = Modifier.graphicsLayer { alpha = alphaAnim.value }
            )
        }
    }
}

@Composable
fun BannerAdIs(view: LevelPlayBannerAdView?, modifier: Modifier = Modifier) {
    val alphaAnim = remember { Animatable(0f) }
    // Same fade as BannerAd: a new banner starts at alpha 0 and reaches 1 after 1000 ms.
    LaunchedEffect(view) {
        if (view == null) return@LaunchedEffect
        alphaAnim.snapTo(0f)
        alphaAnim.animateTo(1f, animationSpec = tween(1000))
    }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        view?.let { adView ->
            // Dùng AndroidView để nhúng AdView (Legacy View) vào Compose
            AndroidView(
                factory = { _ ->
                    val parentView = adView.parent as? ViewGroup
                    parentView?.removeView(adView)
                    adView
                },
                modifier = Modifier.graphicsLayer { alpha = alphaAnim.value }
            )
        }
    }
}

@Composable
fun NativeAd(modifier: Modifier = Modifier, ad: NativeAd?, style: String) {
    val alphaAnim = remember { Animatable(0f) }
    // Keyed on ad, so the fade restarts only when a different ad arrives, not on every
    // recomposition.
    LaunchedEffect(ad) {
        if (ad == null) return@LaunchedEffect
        alphaAnim.snapTo(0f)
        alphaAnim.animateTo(1f, animationSpec = tween(1000))
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Only "full" and "standard" render anything; any other style, or a null ad, leaves the
        // Box empty.
        if (ad != null && style == "full") {
            // The child views are filled only when this factory creates the view; update only
            // calls setNativeAd again and leaves their text and visibility as set here.
            AndroidView(
                factory = { context: Context ->
                    val adView = LayoutInflater.from(context).inflate(R.layout.ad_unified_full, null) as NativeAdView

                    // Bind views
                    val iconView = adView.findViewById<ImageView>(R.id.ad_icon)
                    val headlineView = adView.findViewById<TextView>(R.id.ad_headline)
                    val advertiserView = adView.findViewById<TextView>(R.id.ad_advertiser)
                    val bodyView = adView.findViewById<TextView>(R.id.ad_body)
                    val mediaView = adView.findViewById<MediaView>(R.id.ad_media)
                    val ctaButton = adView.findViewById<Button>(R.id.ad_call_to_action)
                    val starRating = adView.findViewById<RatingBar>(R.id.ad_star_rating)
                    val price = adView.findViewById<TextView>(R.id.ad_price)
                    val store = adView.findViewById<TextView>(R.id.ad_store)

                    // Set views
                    adView.iconView = iconView
                    adView.headlineView = headlineView
                    adView.advertiserView = advertiserView
                    adView.bodyView = bodyView
                    adView.mediaView = mediaView
                    adView.callToActionView = ctaButton
                    adView.starRatingView = starRating
                    adView.priceView = price
                    adView.storeView = store

                    // Initial assign
                    if (ad.icon?.drawable == null) iconView.visibility = View.GONE else {
                        iconView.visibility = View.VISIBLE
                        iconView.setImageDrawable(ad.icon?.drawable)
                    }
                    headlineView.text = ad.headline
                    if (ad.advertiser == null) advertiserView.visibility = View.GONE else {
                        advertiserView.visibility = View.VISIBLE
                        advertiserView.text = ad.advertiser
                    }
                    if (ad.body == null) bodyView.visibility = View.GONE else {
                        bodyView.visibility = View.VISIBLE
                        bodyView.text = ad.body
                    }
                    if (ad.mediaContent == null) mediaView.visibility = View.GONE else {
                        mediaView.visibility = View.VISIBLE
                        mediaView.mediaContent = ad.mediaContent
                    }
                    if (ad.callToAction == null) ctaButton.visibility = View.GONE else {
                        ctaButton.visibility = View.VISIBLE
                        ctaButton.text = ad.callToAction
                    }
                    if (ad.starRating == null) starRating.visibility = View.GONE else {
                        starRating.visibility = View.VISIBLE
                        // Inside this branch starRating is non-null, so the fallback to 0f does
                        // not apply here.
                        starRating.rating = ad.starRating?.toFloat() ?: 0f
                    }
                    if (ad.price == null) price.visibility = View.GONE else {
                        price.visibility = View.VISIBLE
                        price.text = ad.price
                    }
                    if (ad.store == null) store.visibility = View.GONE else {
                        store.visibility = View.VISIBLE
                        store.text = ad.store
                    }

                    adView.setNativeAd(ad)
                    adView
                },
                modifier = Modifier.graphicsLayer { alpha = alphaAnim.value },
                update = { adView ->
                    // Update nội dung khi state thay đổi
                    adView.setNativeAd(ad)
                }
            )
        } else if (ad != null && style == "standard") {
            AndroidView(
                factory = { context: Context ->
                    val adView = LayoutInflater.from(context).inflate(R.layout.ad_unified_standard, null) as NativeAdView

                    // Bind views
                    val iconView = adView.findViewById<ImageView>(R.id.ad_icon)
                    val headlineView = adView.findViewById<TextView>(R.id.ad_headline)
                    val advertiserView = adView.findViewById<TextView>(R.id.ad_advertiser)
                    val bodyView = adView.findViewById<TextView>(R.id.ad_body)
                    val starRating = adView.findViewById<RatingBar>(R.id.ad_star_rating)
                    val ctaButton = adView.findViewById<Button>(R.id.ad_call_to_action)

                    // Set views
                    adView.iconView = iconView
                    adView.headlineView = headlineView
                    adView.advertiserView = advertiserView
                    adView.bodyView = bodyView
                    adView.starRatingView = starRating
                    adView.callToActionView = ctaButton

                    if (ad.icon?.drawable == null) iconView.visibility = View.GONE else {
                        iconView.visibility = View.VISIBLE
                        iconView.setImageDrawable(ad.icon?.drawable)
                    }
                    headlineView.text = ad.headline
                    if (ad.advertiser == null) advertiserView.visibility = View.GONE else {
                        advertiserView.visibility = View.VISIBLE
                        advertiserView.text = ad.advertiser
                    }
                    if (ad.body == null) bodyView.visibility = View.GONE else {
                        bodyView.visibility = View.VISIBLE
                        bodyView.text = ad.body
                    }
                    if (ad.starRating == null) starRating.visibility = View.GONE else {
                        starRating.visibility = View.VISIBLE
                        starRating.rating = ad.starRating?.toFloat() ?: 0f
                    }
                    if (ad.callToAction == null) ctaButton.visibility = View.GONE else {
                        ctaButton.visibility = View.VISIBLE
                        ctaButton.text = ad.callToAction
                    }

                    adView.setNativeAd(ad)
                    adView
                },
                modifier = Modifier.graphicsLayer { alpha = alphaAnim.value },
                update = { adView ->
                    adView.setNativeAd(ad)
                }
            )
        }
    }
}

@Composable
fun NativeAdIs(modifier: Modifier = Modifier, ad: LevelPlayNativeAd?) {
    val alphaAnim = remember { Animatable(0f) }
    val context = LocalContext.current

    // Same fade as the other ads, restarted only when ad changes.
    LaunchedEffect(ad) {
        if (ad == null) return@LaunchedEffect
        alphaAnim.snapTo(0f)
        alphaAnim.animateTo(1f, animationSpec = tween(1000))
    }

    // Kiểm tra và xử lý cache layout theo từng quảng cáo
    val adViewLayout = remember(ad) {
        if (ad == null) return@remember null
        // A cache hit skips inflation, filling and registerNativeAdViews entirely; only a layout
        // not yet cached for this ad is built below.
        var layout = cacheNativeAdIs[ad]
        if (layout == null) {
            layout = LayoutInflater.from(context).inflate(R.layout.ad_unified_full_is, null) as NativeAdLayout
            // Inflating with a null root leaves no layout params, so they are set here: full
            // width, height wrapping the content.
            layout.layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layout.apply {
                val iconView = findViewById<ImageView>(R.id.ad_icon)
                val titleView = findViewById<TextView>(R.id.ad_headline)
                val contentView = findViewById<TextView>(R.id.ad_advertiser)
                val descriptionView = findViewById<TextView>(R.id.ad_body)
                val mediaView = findViewById<LevelPlayMediaView>(R.id.ad_media)
                val ctaView = findViewById<Button>(R.id.ad_call_to_action)
                val starRatingView = findViewById<RatingBar>(R.id.ad_star_rating)
                // This layout has rating, price and store slots, but these views are always hidden
                // here.
                starRatingView?.visibility = View.GONE
                val priceView = findViewById<TextView>(R.id.ad_price)
                priceView?.visibility = View.GONE
                val storeView = findViewById<TextView>(R.id.ad_store)
                storeView?.visibility = View.GONE

                // Each asset below is hidden when absent, so the layout never shows stale or empty
                // content for this ad.
                val icon = ad.icon
                if (icon?.drawable != null) {
                    iconView.setImageDrawable(icon.drawable)
                    iconView.visibility = View.VISIBLE
                } else {
                    iconView.visibility = View.GONE
                }

                val title = ad.title
                if (title != null) {
                    titleView.text = title
                    titleView.visibility = View.VISIBLE
                } else {
                    titleView.visibility = View.GONE
                }

                if (ad.advertiser != null) {
                    contentView.text = ad.advertiser
                    contentView.visibility = View.VISIBLE
                } else {
                    contentView.visibility = View.GONE
                }

                if (ad.body != null) {
                    descriptionView.text = ad.body
                    descriptionView.visibility = View.VISIBLE
                } else {
                    descriptionView.visibility = View.GONE
                }

                if (ad.callToAction != null) {
                    ctaView.text = ad.callToAction
                    ctaView.visibility = View.VISIBLE
                } else {
                    ctaView.visibility = View.GONE
                }

                // The views are set on the layout before registerNativeAdViews(ad) so the
                // registration covers these assigned views.
                setTitleView(titleView)
                setAdvertiserView(contentView)
                setBodyView(descriptionView)
                setMediaView(mediaView)
                setIconView(iconView)
                setCallToActionView(ctaView)
                registerNativeAdViews(ad)

                // The layout is cached only after registration, so every cached layout is already
                // registered to its ad.
                layout.let { cacheNativeAdIs[ad] = it }
            }
        }
        layout
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // fillMaxWidth lets the MATCH_PARENT width set on the layout take the full width of the
        // Box.
        adViewLayout?.let { view ->
            AndroidView(
                factory = { _ ->
                    (view.parent as? android.view.ViewGroup)?.removeView(view)
                    view
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer { alpha = alphaAnim.value }
            )
        }
    }
}
