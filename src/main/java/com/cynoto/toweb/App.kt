/*
 * Sets up the four download notification channels when the process starts, before any activity
 * runs, and only on API 26 and up, where channels exist. The companion holds request codes,
 * channel ids, an action string and a notification id shared across screens. It also holds
 * setIsFullscreenMode, which activities call from onCreate to apply or clear fullscreen on their
 * own window.
 */
package com.cynoto.toweb

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
            if (notificationManager != null) {
                // Each channel uses its id constant as its user-visible name too. Changing a
                // constant's value therefore creates a separate channel rather than renaming the
                // existing one.
                var channel = NotificationChannel(
                    CHANNEL_ID_START_DOWNLOADING,
                    CHANNEL_ID_START_DOWNLOADING,
                    NotificationManager.IMPORTANCE_HIGH
                )
                // The start and progress channels neither flash a light nor vibrate. They differ
                // only in importance: high for start, low for progress.
                channel.enableLights(false)
                channel.enableVibration(false)
                notificationManager.createNotificationChannel(channel)
                channel = NotificationChannel(
                    CHANNEL_ID_DOWNLOADING_PROCESS,
                    CHANNEL_ID_DOWNLOADING_PROCESS,
                    NotificationManager.IMPORTANCE_LOW
                )
                channel.enableLights(false)
                channel.enableVibration(false)
                notificationManager.createNotificationChannel(channel)
                channel = NotificationChannel(
                    CHANNEL_ID_COMPLETE_DOWNLOADING,
                    CHANNEL_ID_COMPLETE_DOWNLOADING,
                    NotificationManager.IMPORTANCE_HIGH
                )
                // The completed and error channels flash the light, green and red respectively,
                // and leave vibration at the channel default.
                channel.enableLights(true)
                channel.lightColor = Color.GREEN
                notificationManager.createNotificationChannel(channel)
                channel = NotificationChannel(
                    CHANNEL_ID_ERROR_DOWNLOADING,
                    CHANNEL_ID_ERROR_DOWNLOADING,
                    NotificationManager.IMPORTANCE_LOW
                )
                channel.enableLights(true)
                channel.lightColor = Color.RED
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    companion object {
        /**
         * The request codes are all distinct, so a returned result can be matched to the screen
         * that sent it.
         */
        const val REQUEST_CODE_SCREEN_SOURCE_CODE = 1
        const val REQUEST_CODE_SCREEN_HISTORY_OR_BOOKMARKS = 2
        const val REQUEST_CODE_SCREEN_FILE_MANAGER = 3
        const val REQUEST_CODE_SCREEN_SETTINGS = 4
        const val REQUEST_CODE_QR_SCAN = 5
        const val CHANNEL_ID_START_DOWNLOADING = "Start downloading file"
        const val CHANNEL_ID_DOWNLOADING_PROCESS = "Downloading file"
        const val CHANNEL_ID_COMPLETE_DOWNLOADING = "Completed downloading file"
        const val CHANNEL_ID_ERROR_DOWNLOADING = "Error downloading"
        const val ACTION_DOWNLOAD_NOTIFICATION_BUTTON = "com.cynoto.toweb.ACTION_DOWNLOAD_NOTIFICATION_BUTTON"
        const val NOTIFICATION_ID_DOWNLOADING = 1
        /**
         * The context must be an AppCompatActivity, or the cast throws ClassCastException.
         */
        fun setIsFullscreenMode(isFullscreenMode: Boolean, context: Context) {
            // From API 19 the bars are hidden in immersive sticky mode, so a swipe shows them only
            // briefly. Turning it off replaces all flags with LAYOUT_STABLE alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (isFullscreenMode) {
                    (context as AppCompatActivity).window.decorView.systemUiVisibility = (
                            View.SYSTEM_UI_FLAG_FULLSCREEN
                                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                } else {
                    (context as AppCompatActivity).window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
            } else {
                // Before API 19 only the window's fullscreen flag is set or cleared, with
                // FLAG_FULLSCREEN as the mask in both branches.
                if (isFullscreenMode) {
                    (context as AppCompatActivity).window.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                } else {
                    (context as AppCompatActivity).window.setFlags(
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
            }
        }
    }
}
