package com.sydetia.vnvpn

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Robolectric with native graphics where its native library ships (Linux x86_64), so that the
 * start's screenshots have pixels; elsewhere the start prints texts only.
 */
class LauncherRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        val native = System.getProperty("os.arch") in setOf("amd64", "x86_64")

        init {
            if (native) System.setProperty("robolectric.graphicsMode", "NATIVE")
        }
    }
}

/**
 * The start: the real ActivityMain as a phone runs it (the backend stand-in on loopback, the VPN
 * consent given, started services run), tapping the texts of -Dclicks="A;B" in order and printing
 * the texts on screen after each step, with a PNG in target/screenshots/ where native graphics
 * load. Not part of `mvn test`:
 *   mvn -q test -Dtest=AppLauncher -Dclicks="Servers;Japan 1;Connect"
 */
@RunWith(LauncherRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowTunDescriptor::class], qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    @Test
    fun launch() {
        val backend = Host.backend()
        val activity = Host.launch()
        Screens.waitFor("the dashboard", 60_000) { "Connect" in Screens.texts(activity) }
        show(activity, 0, "start")
        System.getProperty("clicks", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEachIndexed { i, text ->
            Screens.click(activity, text)
            repeat(20) {
                Host.deliverServices()
                Screens.settle(160)
                Thread.sleep(50)
            }
            show(activity, i + 1, text)
        }
        backend.stop(0)
    }

    private fun show(activity: ActivityMain, step: Int, label: String) {
        println("[app] after '$label': texts on screen = ${Screens.texts(activity)}")
        if (!LauncherRunner.native) return
        val view = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/app-$step-" + label.lowercase().replace(Regex("[^a-z0-9]+"), "-") + ".png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[app] screenshot: ${file.absolutePath}")
    }
}
