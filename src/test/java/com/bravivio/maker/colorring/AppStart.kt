/*
 * Walks the app's launch flow under Robolectric, one activity per loop. Each pass builds and sets
 * up the activity named by the current intent, lets the main looper run for a second, records the
 * screen, and then follows the next intent that activity started. The loop ends when an activity
 * starts nothing. Native graphics mode and fixed screen qualifiers make the rendered bitmaps real
 * pixels at a fixed size.
 */
package com.bravivio.maker.colorring

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.ui.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The README's start: launches SplashActivity as the launcher does, follows each screen it opens,
 * prints the texts shown and writes a PNG of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(Constant.PACKAGE_NAME, SplashActivity::class.java.name)
        while (intent != null) {
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup().get()
            // Delayed work posted for up to one second runs here. Anything scheduled later does
            // not run, and any activity it would start is not followed.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            show(activity)
            // Only one started intent per activity is taken. A null result ends the loop.
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    private fun show(activity: Activity) {
        val root = activity.window.decorView
        val name = activity.javaClass.simpleName
        println("== $name")
        texts(root).forEach { println("  $it") }
        // createBitmap rejects a zero width or height, so a decor view that was never laid out
        // still gets a 1×1 bitmap.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative, so it resolves against the test's working directory. Visiting the
        // same activity class twice overwrites its PNG.
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  -> ${file.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        // A hidden view hides its whole subtree. Buttons and EditTexts are TextViews, so their
        // text is listed too, and blank strings are dropped.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
