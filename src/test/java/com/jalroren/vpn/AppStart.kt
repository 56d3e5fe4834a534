package com.jalroren.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import com.jalroren.stubs.StandInServers
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start: launches the app as Android does (JalrorenApp, then MainActivity from the
 * manifest) with the stand-in servers on loopback, lets it run a few seconds, prints its log and
 * writes the screen to target/app-start.png. Not a test; run with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val servers = StandInServers.start()
        println("Stand-in servers on 127.0.0.1:${servers.port}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(30) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(100)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/app-start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        ShadowLog.getLogs().forEach { println("${"VDIWEA"[it.type - 2]}/${it.tag}: ${it.msg}${it.throwable?.let { t -> " $t" } ?: ""}") }
        println("Screen written to ${png.absolutePath}")
    }
}
