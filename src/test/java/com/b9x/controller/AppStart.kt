package com.b9x.controller

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import com.b9x.controller.standin.StandInCoolers
import com.b9x.controller.updates.UpdateServerStandIn
import com.b9x.controller.updates.route
import com.b9x.controller.updates.updateManifest
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The README start command (`-Dtest=AppStart`): starts B9xApplication and MainActivity as Android
 * would on Robolectric, lets the first screen settle and writes a screenshot of it
 * (`-Db9x.screenshot=PATH`, default target/start.png). `-Db9x.cooler=br52|br4|redmagic|redmagic8` puts one
 * stand-in cooler of that family in range first. `-Db9x.updates=stand-in` starts the stand-in update
 * server with a newer release (341) and routes the app's update check to it through the JVM's HTTPS
 * proxy properties, trusting its certificate here only.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @Test
    fun start() {
        System.getProperty("b9x.cooler")?.let { family ->
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            StandInCoolers.install(family)
        }
        val updates = System.getProperty("b9x.updates")?.takeIf { it == "stand-in" }?.let { UpdateServerStandIn(updateManifest(341)) }
        val route = updates?.route()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(System.getProperty("b9x.screenshot") ?: "target/start.png").absoluteFile
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the first screen: $out")
        println("Screen shows: ${activity.screenTexts()}")
        route?.close()
        updates?.close()
    }
}
