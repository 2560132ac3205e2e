/*
 * Launches MainActivity, waits for its login screen, and then records what it shows in two ways.
 * The activity's decor view is drawn into an ARGB_8888 bitmap and saved as app.png. The text of
 * every Compose semantics tree is printed by a recursive walk. It asserts nothing, so it passes
 * whenever the login screen appears.
 */
package com.solravia.messenger

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Starts the app (README: `mvn test -Dtest=StartApp ...`): MainActivity against the stub backend,
 * then writes a PNG of its window and prints the texts it shows.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val compose = appComposeRule()

    @Test
    fun start() {
        println("backend: ${BuildConfig.API_BASE_URL} (in-process stub: ${Backend.server != null})")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Log in")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The screenshot.dir system property overrides the folder, mkdirs creates it when
                // it is missing, and each run overwrites app.png.
                val dir = File(System.getProperty("screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
                File(dir, "app.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("window: ${File(dir, "app.png")}")
            }
            // A window can have several semantics roots, such as a dialog's; each is walked
            // depth-first, printing a node's texts before its children's.
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
                fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("text: $it") }
                    node.children.forEach(::walk)
                }
                walk(root)
            }
        }
    }
}
