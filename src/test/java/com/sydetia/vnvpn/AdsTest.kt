/*
 * Robolectric tests of the app's ad handling, run against the real ActivityMain through the Host
 * and Screens helpers. Each test starts the dashboard from a backend answer read from a file, and
 * chooses whether AdMob or LevelPlay loads fail through the failLoads flags. Ads are recognised by
 * their unit and placement names, which appear among the screen's texts. Time is moved forward on
 * the main looper so that the 60 s re-arm and hold-back waits run without real waiting.
 */
package com.sydetia.vnvpn

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd
import com.sydetia.vnvpn.ui.ext.LocalDialogData
import com.sydetia.vnvpn.ui.ext.LocalDialogType
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** AdMob first, LevelPlay as the fallback, the 60 s retry flags and the interstitial gates. */
class AdsTest : AppTest() {
    /** The dashboard, with the networks' loads failing as asked. */
    private fun dashboard(admobFails: Boolean, levelPlayFails: Boolean = false, answer: String = File("stubs/backend.json").readText()): ActivityMain {
        // The answer is set before launch, so the dashboard starts from it.
        Host.backend(answer)
        val activity = Host.launch()
        // The flags are set after launch returns and before the wait, so loads made while waiting
        // for the dashboard see them.
        MobileAds.failLoads = admobFails
        IronSource.failLoads = levelPlayFails
        Screens.waitFor("the dashboard") { "Connect" in Screens.texts(activity) }
        // Gives pending ad loads and recomposition time to finish before the tests assert.
        Screens.settle(2000)
        return activity
    }

    /**
     * Moves the main looper's clock forward by 61 s and runs what falls due, one second past the
     * 60 s waits.
     */
    private fun minutePasses() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))

    @Test
    fun theDashboardShowsAdMobAdsAndAnInterstitialPassesBeforeConnect() {
        val activity = dashboard(admobFails = false)
        val texts = Screens.texts(activity)
        // texts.toString() is the failure message, so a failure prints what was on screen.
        assertTrue(texts.toString(), "vnvpn-banner-a" in texts && "vnvpn-native-a" in texts)
        assertNotNull("the chain starts at the rewarded interstitial", Ads._rewardedInter.value)
        assertNull(Ads._interA.value)
        connect(activity)
        // showInterA drops to false once interstitial A has been shown on connect.
        assertFalse("interstitial A was shown", Ads.showInterA.value)
        assertNull(Ads._rewardedInter.value)
        assertNotNull("its dismissal loads interstitial A", Ads._interA.value)
        // "0" is the value under which the app-open ad shows on return; see the last test.
        assertEquals("0", Utils.loadPrefs(app, "DATA-APPOPEN"))
        assertFalse(Ads.isAdsShowing)
        Screens.click(activity, "Disconnect")
        // The first Disconnect only opens the confirmation. The second one confirms it.
        assertTrue("the confirmation shows banner and native B", Screens.texts(activity).containsAll(listOf("vnvpn-banner-b", "vnvpn-native-b")))
        Screens.click(activity, "Disconnect")
        Screens.waitFor("the disconnection") { "Disconnected" in Screens.texts(activity) }
        assertFalse("interstitial B was shown", Ads.showInterB.value)
        minutePasses()
        assertTrue("re-armed after a minute", Ads.showInterA.value && Ads.showInterB.value)
    }

    @Test
    fun anAdMobFailureFallsBackToLevelPlay() {
        // With AdMob failing, the slots hold the LevelPlay ads, named with "-is".
        val activity = dashboard(admobFails = true)
        val texts = Screens.texts(activity)
        assertTrue(texts.toString(), "vnvpn-banner-is-a" in texts && "vnvpn-native-is" in texts)
        assertNull(Ads._bannerA.value)
        // The !! fails the test if no LevelPlay interstitial A was loaded at all.
        assertTrue(Ads._interIsA.value!!.isAdReady())
        connect(activity)
        assertFalse("LevelPlay's interstitial A was shown", Ads.showInterA.value)
    }

    @Test
    fun failedNetworksAreNotAskedAgainForAMinute() {
        // With both networks failing, filterValues { !it } being empty means every load flag is
        // true, so each slot is held back.
        val activity = dashboard(admobFails = true, levelPlayFails = true)
        val flags = { with(Ads) { mapOf("bannerA" to loadBannerA, "bannerIsA" to loadBannerIsA, "nativeA" to loadNativeA, "nativeIs" to loadNativeIs, "interA" to loadInterA, "interIsA" to loadInterIsA,
            "interB" to loadInterB, "interIsB" to loadInterIsB, "rewarded" to loadRewarded, "rewardedIs" to loadRewardedIs, "appOpen" to loadAppOpen, "rewardedInter" to loadRewardedInter) } }
        assertEquals(emptyMap<String, Boolean>(), flags().filterValues { !it })
        // LevelPlay would now succeed, yet loadInterB loads nothing while the hold lasts.
        IronSource.failLoads = false
        Ads.loadInterB(activity)
        Screens.settle(100)
        assertNull("still held back", Ads._interIsB.value)
        minutePasses()
        // After the minute every flag is false again.
        assertEquals(emptyMap<String, Boolean>(), flags().filterValues { it })
        Ads.loadInterB(activity)
        Screens.settle(100)
        // AdMob's failLoads is still on, so the new load falls through to LevelPlay and succeeds.
        assertTrue("AdMob fails again, LevelPlay serves", Ads._interIsB.value!!.isAdReady())
    }

    @Test
    fun theSwitchesTurnTheNetworksOff() {
        // DATA-SHOWADMOB "0" in the backend answer turns AdMob off, so every ad text on screen
        // carries "-is" and no rewarded interstitial loads.
        val answer = JSONObject(File("stubs/backend.json").readText()).put("DATA-SHOWADMOB", "0").toString()
        val activity = dashboard(admobFails = false, answer = answer)
        assertTrue(Screens.texts(activity).filter { it.startsWith("vnvpn-") }.all { "-is" in it })
        assertNull(Ads._rewardedInter.value)
        assertTrue("LevelPlay's interstitial A loads", Ads._interIsA.value!!.isAdReady())
        // Turning LevelPlay off too, then clearing its interstitial, shows that a later load fills
        // neither network's slot. Connect must still reach Connected.
        Utils.savePrefs(app, "DATA-SHOWIRONSOURCE", "0")
        Ads._interIsA.value = null
        Ads.loadRewardedInter(activity)
        assertFalse(Ads.loadBannerA || Ads.loadInterA || Ads.loadInterIsA || Ads._interIsA.value != null)
        connect(activity)
    }

    /** The ad texts on screen, with the confirmation's ads open too. */
    private fun adTexts(activity: ActivityMain): Set<String> {
        // Lets recomposition show the latest slot values before reading the texts.
        Screens.settle(300)
        return Screens.texts(activity).filter { "-banner-" in it || "-native-" in it }.toSet()
    }

    @Test
    fun aNewAdInAnAdMobSlotReplacesTheOldOne() {
        val activity = dashboard(admobFails = false)
        // ViewModelProvider returns the activity's own viewMain, so this opens a real confirmation
        // whose B ads render beside the dashboard's A ads.
        ViewModelProvider(activity)[viewMain::class.java].triggerDialog(LocalDialogData(type = LocalDialogType.CONFIRM, title = "Ads", isShowBannerAds = true, isShowNativeAds = true))
        // Builds and loads an AdView with the given unit. The listener built for that view stores
        // it in its slot once it loads.
        fun banner(unit: String, listener: (AdView) -> AdListener) = AdView(activity).apply { adUnitId = unit; adListener = listener(this); loadAd(AdRequest.Builder().build()) }
        assertEquals(setOf("vnvpn-banner-a", "vnvpn-native-a", "vnvpn-banner-b", "vnvpn-native-b"), adTexts(activity))
        banner("next-banner-a") { AdsLoadBannerAListener(it, activity) }
        banner("next-banner-b") { AdsLoadBannerBListener(it, activity) }
        AdLoader.Builder(activity, "next-native-a").forNativeAd(AdsLoadNativeALoadedListener()).build().loadAd(AdRequest.Builder().build())
        AdLoader.Builder(activity, "next-native-b").forNativeAd(AdsLoadNativeBLoadedListener()).build().loadAd(AdRequest.Builder().build())
        // Every slot now shows its new unit name, so none of the old ads remain on screen.
        assertEquals(setOf("next-banner-a", "next-native-a", "next-banner-b", "next-native-b"), adTexts(activity))
    }

    @Test
    fun aNewAdInALevelPlaySlotReplacesTheOldOne() {
        val activity = dashboard(admobFails = true)
        assertEquals(setOf("vnvpn-banner-is-a", "vnvpn-native-is"), adTexts(activity))
        // The LevelPlay banner and native ad go through the same replace-on-load path.
        LevelPlayBannerAdView(activity, "next-banner-is-a").apply { setBannerListener(AdsLoadBannerIsAListener(this)); loadAd() }
        LevelPlayNativeAd.Builder().withPlacementName("next-native-is").withListener(AdsLoadNativeIsListener()).build().loadAd()
        assertEquals(setOf("next-banner-is-a", "next-native-is"), adTexts(activity))
    }

    @Test
    fun appOpenShowsOnReturnUnlessAnotherAdIsUp() {
        dashboard(admobFails = false)
        // The app-open ad loaded at start, kept so it can be compared by identity.
        val held = Ads._appOpen.value!!
        Utils.savePrefs(app, "DATA-APPOPEN", "1")
        // Leaving the app and coming back, which is when an app-open ad may show.
        Host.activity!!.pause().stop().restart().start().resume()
        Screens.settle(500)
        // With DATA-APPOPEN "1" the same object is still held, so nothing was shown.
        assertSame(held, Ads._appOpen.value)
        Utils.savePrefs(app, "DATA-APPOPEN", "0")
        Host.activity!!.pause().stop().restart().start().resume()
        Screens.settle(500)
        // With "0" it was shown, a fresh ad replaced it, and no ad is left marked as showing.
        assertNotSame("shown, then another loaded", held, Ads._appOpen.value)
        assertFalse(Ads.isAdsShowing)
    }
}
