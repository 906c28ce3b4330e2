package com.cynoto.toweb

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.cynoto.toweb.adapters.AdapterRecyclerViewNews
import com.cynoto.toweb.custom.CustomWebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.file.Files

/** Helpers shared by the tests: the app launched as Android launches it, and the looper. */
val app get() = RuntimeEnvironment.getApplication()

/**
 * Fails if the manifest declares no launcher activity.
 */
fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

/** FileProvider keeps its roots in a static cache; each test has a new external storage folder. */
fun forgetFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

fun launchMain(intent: Intent = launcherIntent()): ActivityController<ActivityMain> {
    // These statics outlive an activity in the test process, so each launch clears them and one
    // test's downloads, articles or web callbacks can't leak into the next.
    forgetFileProviderRoots()
    ServiceDownloads.isWorking = false
    AdapterRecyclerViewNews.articles.clear()
    CustomWebView.customViewCallback = null
    CustomWebView.uploadMessages = null
    return Robolectric.buildActivity(ActivityMain::class.java, intent).setup()
}

/**
 * Posted main-thread work waits in the paused looper until this runs.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun <T : View> Activity.view(id: Int): T = findViewById(id)

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

fun currentTab(): CustomWebView = ActivityMain.tabs[ActivityMain.positionTab]

fun CustomWebView.shadow(): ShadowWebView = shadowOf(this)

/** Measures and lays a view out at the given size, as its window would. */
fun View.layOut(width: Int, height: Int) {
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(0, 0, width, height)
}

/** Lays the list out and returns the row shown at a position. */
fun RecyclerView.row(position: Int): View {
    // With no animator, changes are laid out at once and no row waits on an animation before it
    // has a holder.
    itemAnimator = null
    requestLayout()
    // Rows below 4000 px are not laid out, so asking for a position past them fails on the null
    // holder.
    layOut(1080, 4000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** The activity a screen started last, with its request code, built and set up. */
fun Activity.startedActivity(): Intent = shadowOf(this).nextStartedActivityForResult?.intent ?: shadowOf(this).nextStartedActivity

/** The engine's part: a page load that enters the tab's back/forward history. */
fun CustomWebView.visit(url: String) {
    loadUrl(url)
    shadow().pushEntryToHistory(url)
}

/** The engine's part: the registered page client hears that a page finished. */
fun CustomWebView.pageFinished(url: String) = shadow().webViewClient.onPageFinished(this, url)

/** The files this process holds open, as the system lists them. */
fun openFiles() = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull() }

/** Another installed app that handles the intent, as a device has. */
fun otherAppHandles(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
    // A package other than this app's, so the handler counts as another app.
    activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "other.app.Main"; applicationInfo = ApplicationInfo().apply { packageName = "other.app" } }
})
