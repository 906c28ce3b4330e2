/*
 * Launches the app the way the launcher would and checks the opening screen. It first confirms the
 * application class and that the launch intent names ActivityMain. It then builds that activity
 * through its lifecycle and checks the tab count, the feed and the notification channels. Last, it
 * prints the visible texts and renders the screen to a PNG.
 */
package com.cynoto.toweb

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app starts as Android starts it; it also serves as the README's start command. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun startsOnTheFeedWithOneTab() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(ActivityMain::class.java.name, launch.component!!.className)
        // setup() runs create, start, postCreate, resume and visible, so views are attached before
        // they are read.
        val activity = Robolectric.buildActivity(ActivityMain::class.java, launch).setup().get()

        // The tabs button is expected to read 1 for the single tab opened at start.
        assertEquals("1", activity.findViewById<Button>(R.id.activity_main_b_show_tabs).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_feed_nsv_root).visibility)
        val channels = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notificationChannels
        assertEquals(4, channels.size)

        show(activity)
    }

    /** Prints the screen's visible texts and saves what it draws to target/screen.png. */
    private fun show(activity: ActivityMain) {
        val root = activity.window.decorView
        // Walks the view tree depth-first and skips views that aren't shown. A TextView gives its
        // text, or its hint when the text is empty, and blank strings are dropped.
        fun texts(v: View): List<String> = when {
            !v.isShown -> emptyList()
            v is TextView -> listOf((v.text.ifEmpty { v.hint ?: "" }).toString()).filter { it.isNotBlank() }
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        println("Screen texts: " + texts(root))
        // Each side is raised to at least 1 because Bitmap.createBitmap throws on a zero width or
        // height, for example when the decor view has no size.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // Real pixels are drawn because the class runs in Robolectric's native graphics mode.
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png (${bitmap.width}x${bitmap.height})")
    }
}
