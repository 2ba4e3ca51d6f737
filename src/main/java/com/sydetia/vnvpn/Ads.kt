/*
 * Loads, holds and shows ads from AdMob and LevelPlay, and draws banner and native ads inside
 * Compose. A caller asks for an ad through a load function on Ads. That function reads the stored
 * network switch and may hand over to the other network's loader. It returns early while a load is
 * running or an ad is already held, and otherwise starts the request with a listener that receives
 * the result. Loaded ads sit in Compose state holders, and screens pass their values to BannerAd,
 * BannerAdIs, NativeAd or NativeAdIs. Full-screen ads go through the show functions, which share
 * isAdsShowing and the DATA-APPOPEN preference so that a show call returns early while another ad
 * is up.
 */
package com.sydetia.vnvpn

import android.app.Activity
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
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.ironsource.mediationsdk.ads.nativead.LevelPlayMediaView
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd
import com.ironsource.mediationsdk.ads.nativead.NativeAdLayout
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Maps each LevelPlay native ad to the layout already built and registered for it, so a later
 * composition of the same ad reuses that layout instead of inflating and registering again. Keys
 * are weak, so an entry can go once nothing else holds the ad.
 */
private val cacheNativeAdIs = WeakHashMap<LevelPlayNativeAd, NativeAdLayout>()

/**
 * Embeds an already loaded AdMob banner view in Compose and fades it in over 1000 ms each time a
 * different view arrives; a null view leaves the box empty.
 */
@Composable
fun BannerAd(view: AdView?, modifier: Modifier = Modifier) {
    // Remembered across recompositions so the fade keeps its progress; it starts at 0, fully
    // transparent.
    val alphaAnim = remember { Animatable(0f) }
    // Restarts whenever view changes. snapTo resets alpha to 0 before animating, so a new banner
    // fades in from transparent rather than starting at the old banner's full opacity; a null view
    // leaves alpha as it was.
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
            // Keyed on the view, so a different banner view replaces the one embedded before.
            key(adView) {
            // The factory first detaches adView from any parent, because a View can have only one
            // parent and adding it to the Compose host while still attached elsewhere would throw.
            // Alpha is read inside graphicsLayer, so each animation frame only redraws the layer
            // and does not rebuild the AndroidView.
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
}

/**
 * Works like BannerAd for a LevelPlay banner view: a fade from 0 to 1 on each new view, and
 * detach-then-embed in the factory.
 */
@Composable
fun BannerAdIs(view: LevelPlayBannerAdView?, modifier: Modifier = Modifier) {
    val alphaAnim = remember { Animatable(0f) }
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
            // Keyed on the view, so a different banner view replaces the one embedded before.
            key(adView) {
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
}

/**
 * Renders an AdMob native ad in one of two layouts chosen by style. "full" also binds media, price
 * and store, while "standard" binds only icon, headline, advertiser, body, rating and call to
 * action. Any other style string, or a null ad, leaves the box empty.
 */
@Composable
fun NativeAd(modifier: Modifier = Modifier, ad: NativeAd?, style: String) {
    val alphaAnim = remember { Animatable(0f) }
    LaunchedEffect(ad) {
        if (ad == null) return@LaunchedEffect
        alphaAnim.snapTo(0f)
        alphaAnim.animateTo(1f, animationSpec = tween(1000))
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // The style match is exact and case-sensitive, so "Full" draws nothing.
        if (ad != null && style == "full") {
            // The child views are filled only when this factory creates the view; update only
            // calls setNativeAd again and leaves their text and visibility as set here. Keyed on
            // ad, so a different ad gets a new view filled from it.
            key(ad) {
            // Every asset view is assigned to the NativeAdView and filled before setNativeAd runs
            // at the end of the factory, so the ad is attached to a fully bound view.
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
                        // Every asset below follows one rule: null hides its view with GONE so it
                        // takes no layout space, and any value makes the view visible and fills
                        // it. The headline is the exception and is assigned as is, with no check.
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
                        // The media view takes the ad's media content object itself rather than an
                        // image, so video or image assets play in it.
                        mediaView.mediaContent = ad.mediaContent
                    }
                    if (ad.callToAction == null) ctaButton.visibility = View.GONE else {
                        ctaButton.visibility = View.VISIBLE
                        ctaButton.text = ad.callToAction
                    }
                    if (ad.starRating == null) starRating.visibility = View.GONE else {
                        starRating.visibility = View.VISIBLE
                        // starRating is a Double, so 4.5 becomes 4.5f. The ?: 0f only satisfies
                        // the nullable type, since the null case already went to the GONE branch.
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
            }
        } else if (ad != null && style == "standard") {
            // Keyed on ad as above.
            key(ad) {
            // The standard layout has no media, price or store views, so only six asset views are
            // bound; otherwise it fills them exactly as the full layout does.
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
}

/**
 * Renders a LevelPlay native ad in a layout that is built and registered once per ad, then reused
 * from cacheNativeAdIs on later compositions.
 */
@Composable
fun NativeAdIs(modifier: Modifier = Modifier, ad: LevelPlayNativeAd?) {
    val alphaAnim = remember { Animatable(0f) }
    // Captured during composition because the remember block below inflates with it and cannot
    // read composition locals itself.
    val context = LocalContext.current

    LaunchedEffect(ad) {
        if (ad == null) return@LaunchedEffect
        alphaAnim.snapTo(0f)
        alphaAnim.animateTo(1f, animationSpec = tween(1000))
    }

    // Kiểm tra và xử lý cache layout theo từng quảng cáo
    val adViewLayout = remember(ad) {
        // remember(ad) recomputes only when a different ad object arrives, and a null ad yields no
        // layout, so the box stays empty.
        if (ad == null) return@remember null
        // A cache hit returns the layout already registered for this ad and skips both the
        // inflation and a second registerNativeAdViews call.
        var layout = cacheNativeAdIs[ad]
        if (layout == null) {
            // Inflated with no parent, which gives it no layout params of its own, so the params
            // below set full width and wrap-content height.
            layout = LayoutInflater.from(context).inflate(R.layout.ad_unified_full_is, null) as NativeAdLayout
            layout.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layout.apply {
                val iconView = findViewById<ImageView>(R.id.ad_icon)
                val titleView = findViewById<TextView>(R.id.ad_headline)
                val contentView = findViewById<TextView>(R.id.ad_advertiser)
                val descriptionView = findViewById<TextView>(R.id.ad_body)
                val mediaView = findViewById<LevelPlayMediaView>(R.id.ad_media)
                val ctaView = findViewById<Button>(R.id.ad_call_to_action)
                val starRatingView = findViewById<RatingBar>(R.id.ad_star_rating)
                // The rating, price and store views are hidden in every case because nothing here
                // fills them; the safe calls allow a layout that lacks them.
                starRatingView?.visibility = View.GONE
                val priceView = findViewById<TextView>(R.id.ad_price)
                priceView?.visibility = View.GONE
                val storeView = findViewById<TextView>(R.id.ad_store)
                storeView?.visibility = View.GONE

                // The icon, title, advertiser, body and call to action follow one rule: a null
                // asset hides its view with GONE, and a present one fills it and makes it visible.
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

                // Views are handed to the layout only after they are filled, and
                // registerNativeAdViews(ad) comes last so the ad is attached to the complete set.
                // The media view is registered, though no content is set on it here.
                setTitleView(titleView)
                setAdvertiserView(contentView)
                setBodyView(descriptionView)
                setMediaView(mediaView)
                setIconView(iconView)
                setCallToActionView(ctaView)
                registerNativeAdViews(ad)

                // Stored only after registration finishes, so an exception from inflation or the
                // cast leaves no half-built entry in the cache.
                cacheNativeAdIs[ad] = layout
            }
        }
        layout
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // The cached layout outlives this composition, so it may still be attached to a previous
        // host when the same ad is shown again. The factory therefore detaches it before handing
        // it to AndroidView.
        adViewLayout?.let { view ->
            // Keyed on the layout, so the one built for a different ad replaces the old one.
            key(view) {
            AndroidView(
                factory = { _ ->
                    (view.parent as? ViewGroup)?.removeView(view)
                    view
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer { alpha = alphaAnim.value }
            )
            }
        }
    }
}

/**
 * Every ad the app holds. AdMob serves when DATA-SHOWADMOB is "1", LevelPlay when
 * DATA-SHOWIRONSOURCE is "1"; each load* flag stays true while its load runs and for 60 s after
 * it fails, so a failed network is not asked again at once.
 */
object Ads {
    /**
     * Uses the Main dispatcher so the delayed re-arm updates Compose state on the UI thread.
     * SupervisorJob stops one failed child from cancelling the others, and the scope lives as long
     * as the object.
     */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Each load function checks its flag together with the matching held ad, so a repeat call
     * while a load runs, or while an ad is held, does nothing.
     */
    var loadAppOpen = false
    var loadBannerA = false
    var loadBannerB = false
    var loadBannerIsA = false
    var loadBannerIsB = false
    var loadInterA = false
    var loadInterB = false
    var loadInterIsA = false
    var loadInterIsB = false
    var loadNativeA = false
    var loadNativeB = false
    var loadNativeIs = false
    var loadRewarded = false
    var loadRewardedIs = false
    var loadRewardedInter = false

    /**
     * Holds loaded ads in Compose state, so any composable reading .value recomposes when one is
     * stored or cleared. Only the banner and native slots have a Loading holder, which is set true
     * when their load starts.
     */
    val _appOpen = mutableStateOf<AppOpenAd?>(null)
    val _bannerA = mutableStateOf<AdView?>(null)
    val _bannerALoading = mutableStateOf(false)
    val _bannerB = mutableStateOf<AdView?>(null)
    val _bannerBLoading = mutableStateOf(false)
    val _bannerIsA = mutableStateOf<LevelPlayBannerAdView?>(null)
    val _bannerIsALoading = mutableStateOf(false)
    val _bannerIsB = mutableStateOf<LevelPlayBannerAdView?>(null)
    val _bannerIsBLoading = mutableStateOf(false)
    val _interA = mutableStateOf<InterstitialAd?>(null)
    val _interB = mutableStateOf<InterstitialAd?>(null)
    val _interIsA = mutableStateOf<LevelPlayInterstitialAd?>(null)
    val _interIsB = mutableStateOf<LevelPlayInterstitialAd?>(null)
    val _nativeA = mutableStateOf<NativeAd?>(null)
    val _nativeALoading = mutableStateOf(false)
    val _nativeB = mutableStateOf<NativeAd?>(null)
    val _nativeBLoading = mutableStateOf(false)
    val _nativeIs = mutableStateOf<LevelPlayNativeAd?>(null)
    val _nativeIsLoading = mutableStateOf(false)
    val _rewarded = mutableStateOf<RewardedAd?>(null)
    val _rewardedIs = mutableStateOf<LevelPlayRewardedAd?>(null)
    val _rewardedInter = mutableStateOf<RewardedInterstitialAd?>(null)

    /** Whether interstitial A (connect) and B (disconnect) may show; each is re-armed 60 s after a show. */
    val showInterA = mutableStateOf(true)
    val showInterB = mutableStateOf(true)

    /**
     * On the LevelPlay paths the show functions store the caller's callback here, because those
     * listeners were built at load time and never received it. The AdMob interstitial paths pass
     * it straight into a callback object instead.
     */
    var onInterADismiss: (() -> Unit)? = null
    var onInterBDismiss: (() -> Unit)? = null
    var onRewardedDismiss: (() -> Unit)? = null
    var onRewardedEarned: (() -> Unit)? = null

    /** True while a full-screen ad is up. */
    var isAdsShowing = false

    /**
     * Both switches compare against "1" exactly, so any other stored value turns that network off.
     */
    private fun admob(activity: Activity) = Utils.loadPrefs(activity, "DATA-SHOWADMOB") == "1"
    private fun ironSource(activity: Activity) = Utils.loadPrefs(activity, "DATA-SHOWIRONSOURCE") == "1"
    /**
     * Builds a fresh request for every load.
     */
    private fun request() = AdRequest.Builder().build()

    fun loadBannerA(activity: Activity) {
        // With AdMob off, the call hands over to LevelPlay's banner A and returns its result. With
        // AdMob on, a running load or a held banner ends the call.
        if (!admob(activity)) return loadBannerIsA(activity)
        if (loadBannerA || _bannerA.value != null) return
        loadBannerA = true
        _bannerALoading.value = true
        val adView = AdView(activity)
        // Fixed banner size; _bannerA is not set here, because the listener built with this adView
        // receives the load result.
        adView.setAdSize(AdSize.BANNER)
        adView.adUnitId = "vnvpn-banner-a"
        adView.adListener = AdsLoadBannerAListener(adView, activity)
        adView.loadAd(request())
    }

    fun loadBannerB(activity: Activity) {
        if (!admob(activity)) return loadBannerIsB(activity)
        if (loadBannerB || _bannerB.value != null) return
        loadBannerB = true
        _bannerBLoading.value = true
        val adView = AdView(activity)
        adView.setAdSize(AdSize.BANNER)
        adView.adUnitId = "vnvpn-banner-b"
        adView.adListener = AdsLoadBannerBListener(adView, activity)
        adView.loadAd(request())
    }

    fun loadBannerIsA(activity: Activity) {
        // LevelPlay loaders have one combined guard and no fallback, so with that switch off
        // nothing loads.
        if (!ironSource(activity) || loadBannerIsA || _bannerIsA.value != null) return
        loadBannerIsA = true
        _bannerIsALoading.value = true
        val adView = LevelPlayBannerAdView(activity, "vnvpn-banner-is-a")
        adView.setBannerListener(AdsLoadBannerIsAListener(adView))
        adView.loadAd()
    }

    fun loadBannerIsB(activity: Activity) {
        if (!ironSource(activity) || loadBannerIsB || _bannerIsB.value != null) return
        loadBannerIsB = true
        _bannerIsBLoading.value = true
        val adView = LevelPlayBannerAdView(activity, "vnvpn-banner-is-b")
        adView.setBannerListener(BannerIsBAdListener(adView))
        adView.loadAd()
    }

    fun loadNativeA(activity: Activity) {
        // Native A falls back to the LevelPlay native ad, but native B below has no fallback and
        // loads only from AdMob.
        if (!admob(activity)) return loadNativeIs(activity)
        if (loadNativeA || _nativeA.value != null) return
        loadNativeA = true
        _nativeALoading.value = true
        AdLoader.Builder(activity, "vnvpn-native-a").forNativeAd(AdsLoadNativeALoadedListener()).withAdListener(AdsLoadNativeAAdLoaderListener(activity)).build().loadAd(request())
    }

    fun loadNativeB(activity: Activity) {
        if (!admob(activity) || loadNativeB || _nativeB.value != null) return
        loadNativeB = true
        _nativeBLoading.value = true
        AdLoader.Builder(activity, "vnvpn-native-b").forNativeAd(AdsLoadNativeBLoadedListener()).withAdListener(AdsLoadNativeBAdLoaderListener()).build().loadAd(request())
    }

    fun loadNativeIs(activity: Activity) {
        if (!ironSource(activity) || loadNativeIs || _nativeIs.value != null) return
        loadNativeIs = true
        _nativeIsLoading.value = true
        LevelPlayNativeAd.Builder().withPlacementName("vnvpn-native-is").withListener(AdsLoadNativeIsListener()).build().loadAd()
    }

    fun loadInterA(activity: Activity) {
        if (!admob(activity)) return loadInterIsA(activity)
        if (loadInterA || _interA.value != null) return
        loadInterA = true
        // Interstitials have no Loading holder, since nothing draws them in place; only the
        // loadInterA flag marks the running request.
        InterstitialAd.load(activity, "vnvpn-inter-a", request(), InterALoadCallback(activity))
    }

    fun loadInterB(activity: Activity) {
        if (!admob(activity)) return loadInterIsB(activity)
        if (loadInterB || _interB.value != null) return
        loadInterB = true
        InterstitialAd.load(activity, "vnvpn-inter-b", request(), InterBLoadCallback(activity))
    }

    fun loadInterIsA(activity: Activity) {
        if (!ironSource(activity) || loadInterIsA || _interIsA.value != null) return
        loadInterIsA = true
        val ad = LevelPlayInterstitialAd("vnvpn-inter-is-a")
        ad.setListener(InterIsAAdListener(activity, ad))
        ad.loadAd()
    }

    fun loadInterIsB(activity: Activity) {
        if (!ironSource(activity) || loadInterIsB || _interIsB.value != null) return
        loadInterIsB = true
        val ad = LevelPlayInterstitialAd("vnvpn-inter-is-b")
        ad.setListener(AdsLoadInterIsBListener(activity, ad))
        ad.loadAd()
    }

    fun loadRewardedInter(activity: Activity) {
        // With AdMob off, this asks for interstitial A, which itself turns into LevelPlay's
        // interstitial A when AdMob is off. The chain therefore ends at loadInterIsA.
        if (!admob(activity)) return loadInterA(activity)
        if (loadRewardedInter || _rewardedInter.value != null) return
        loadRewardedInter = true
        RewardedInterstitialAd.load(activity, "vnvpn-rewarded-inter", request(), RewardedInterLoadCallback(activity))
    }

    fun loadAppOpen(activity: Activity) {
        // App-open ads come only from AdMob; with that switch off, nothing loads.
        if (!admob(activity) || loadAppOpen || _appOpen.value != null) return
        loadAppOpen = true
        AppOpenAd.load(activity, "vnvpn-app-open", request(), AdsLoadAppOpenListener())
    }

    fun loadRewarded(activity: Activity) {
        // With AdMob off this falls back to the LevelPlay rewarded ad, which showRewarded can use
        // as its second choice.
        if (!admob(activity)) return loadRewardedIs(activity)
        if (loadRewarded || _rewarded.value != null) return
        loadRewarded = true
        RewardedAd.load(activity, "vnvpn-rewarded", request(), AdsLoadRewardedListener(activity))
    }

    fun loadRewardedIs(activity: Activity) {
        if (!ironSource(activity) || loadRewardedIs || _rewardedIs.value != null) return
        loadRewardedIs = true
        val ad = LevelPlayRewardedAd("vnvpn-rewarded-is")
        ad.setListener(RewardedIsListener(activity, ad))
        ad.loadAd()
    }

    /** Marks a full-screen ad as up, so neither app-open nor another ad shows over it. */
    private fun showing(activity: Activity) {
        // showAppOpen reads this "1" and stays suppressed until a dismiss path writes "0", as the
        // rewarded callback below does.
        isAdsShowing = true
        Utils.savePrefs(activity, "DATA-APPOPEN", "1")
    }

    /**
     * Interstitial A, before connect: AdMob's, else LevelPlay's, else the rewarded interstitial.
     * onDismiss runs when it closes, or at once when none is ready or may show.
     */
    fun showInterA(activity: Activity, onDismiss: () -> Unit) {
        val ad = _interA.value
        // A held LevelPlay ad counts only when isAdReady() is true, so one still loading is
        // treated as absent.
        val adIs = _interIsA.value?.takeIf { it.isAdReady() }
        val adRewarded = _rewardedInter.value
        // Order of preference is AdMob interstitial, then the ready LevelPlay one, then the
        // rewarded interstitial. For example, with only the rewarded interstitial held, the third
        // branch runs.
        if (!showInterA.value || isAdsShowing || (ad == null && adIs == null && adRewarded == null)) return onDismiss()
        // The gate closes before the ad shows, so a second call during the show, or soon after,
        // goes straight to onDismiss.
        showInterA.value = false
        showing(activity)
        if (ad != null) {
            ad.fullScreenContentCallback = InterAFullScreenCallback(activity, onDismiss)
            ad.show(activity)
        } else if (adIs != null) {
            onInterADismiss = onDismiss
            adIs.showAd(activity)
        } else if (adRewarded != null) {
            // Cleared before showing, because a full-screen ad object can be shown only once.
            _rewardedInter.value = null
            adRewarded.fullScreenContentCallback = InterAFullScreenCallback(activity, onDismiss)
            // The reward listener is empty, so no reward is handled on this path and only the
            // dismissal matters.
            adRewarded.show(activity) {}
        }
        // Launched on every path that reached a show, the LevelPlay one included.
        scope.launch { showInterAAfterDelay() }
    }

    /** Interstitial B, before disconnect: AdMob's, else LevelPlay's; onDismiss as for A. */
    fun showInterB(activity: Activity, onDismiss: () -> Unit) {
        val ad = _interB.value
        val adIs = _interIsB.value?.takeIf { it.isAdReady() }
        // B has no rewarded-interstitial fallback, so with neither interstitial ready, onDismiss
        // runs at once.
        if (!showInterB.value || isAdsShowing || (ad == null && adIs == null)) return onDismiss()
        showInterB.value = false
        showing(activity)
        if (ad != null) {
            ad.fullScreenContentCallback = InterBFullScreenCallback(activity, onDismiss)
            ad.show(activity)
        } else if (adIs != null) {
            onInterBDismiss = onDismiss
            adIs.showAd(activity)
        }
        scope.launch { showInterBAfterDelay() }
    }

    /** The app-open ad, unless another ad is up (DATA-APPOPEN "1"); none held starts a load. */
    fun showAppOpen(activity: Activity) {
        // A missing ad starts a load and nothing shows now, so a later call is needed to show it.
        val ad = _appOpen.value ?: return loadAppOpen(activity)
        // Unlike the interstitials, this returns silently, because there is no caller callback to
        // run.
        if (isAdsShowing || Utils.loadPrefs(activity, "DATA-APPOPEN") == "1") return
        showing(activity)
        // The dismiss action is empty, so nothing runs for the caller after the ad closes.
        ad.fullScreenContentCallback = AppOpenFullScreenCallback(activity) {}
        ad.show(activity)
    }

    /** Shows a loaded rewarded ad, AdMob's else LevelPlay's; onEarned runs on the reward. False when none is ready. */
    fun showRewarded(activity: Activity, onEarned: () -> Unit): Boolean {
        val ad = _rewarded.value
        val adIs = _rewardedIs.value?.takeIf { it.isAdReady() }
        // There is no showInter-style gate here; a full-screen ad already up, or no ready ad,
        // returns false, so the caller can run its own fallback.
        if (isAdsShowing || (ad == null && adIs == null)) return false
        showing(activity)
        onRewardedEarned = onEarned
        if (ad != null) {
            // Cleared before showing, since a full-screen ad object can be shown only once.
            _rewarded.value = null
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Dismissal resets both markers that showing() set and runs then clears any
                    // stored dismiss callback. It then loads the next rewarded ad, or LevelPlay's
                    // if AdMob has since been turned off.
                    isAdsShowing = false
                    Utils.savePrefs(activity, "DATA-APPOPEN", "0")
                    onRewardedDismiss?.invoke()
                    onRewardedDismiss = null
                    loadRewarded(activity)
                }

                // A failure to show is treated as a dismissal, so the markers are cleared and a
                // reload starts even though nothing appeared.
                override fun onAdFailedToShowFullScreenContent(error: AdError) = onAdDismissedFullScreenContent()
            }
            ad.show(activity) {
                // Cleared after one use, so a repeated reward event finds null and does not run
                // the callback a second time.
                onRewardedEarned?.invoke()
                onRewardedEarned = null
            }
        } else adIs?.showAd(activity)
        return true
    }
}
