package ru.norbetia.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.norbetia.shared.Prefs

/**
 * Starts the app as a phone would (Robolectric is the phone's stand-in): MainActivity with the
 * server setting from -Dnorbetia.server, then writes what shows to target/launch.png.
 * Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun launch() {
        ensurePrefs(ApplicationProvider.getApplicationContext<Context>())
        System.getProperty("norbetia.server")?.let { Prefs.serverUrl = it }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val root = activity.window.decorView.rootView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val out = File("target/launch.png").absoluteFile
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("MainActivity is up against ${Prefs.serverUrl}; screenshot: $out")
        }
    }
}
