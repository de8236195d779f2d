/*
 * Hosts the site in a WebView: the splash overlay covers it until the first page finishes, the
 * progress bar shows from each page start to its finish, and a failed main page shows the offline
 * overlay. The first page is the launch intent's target URL extra, or the base URL when there is
 * none. onNewIntent loads a later intent's target into the same WebView that onCreate set up. Each
 * onCreate also enqueues the periodic notification poll under one unique name and, from Android
 * 13, asks for the notification permission when it is not granted.
 */
package id.co.zensavia.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Activity utama: situs Zensavia di WebView, dengan splash, progress bar dan layar offline.
 * Menjadwalkan NotificationPollWorker dan meminta izin notifikasi (Android 13+).
 */
class MainActivity : Activity() {

    /**
     * Assigned in onCreate and read again by onNewIntent, which only runs on an instance that has
     * already been created.
     */
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The !! fails at once with a clear error if the layout lacks one of these views, rather
        // than later inside a callback.
        webView = findViewById(R.id.webView)!!
        val progressBar = findViewById<View>(R.id.progressBar)!!
        val splashOverlay = findViewById<View>(R.id.splashOverlay)!!
        val offlineOverlay = findViewById<View>(R.id.offlineOverlay)!!

        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progressBar.visibility = View.GONE
                // Runs on every finished page; after the first one the splash is already gone, so
                // this has no further effect.
                splashOverlay.visibility = View.GONE
            }

            // Android calls this form only for errors of the main page.
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                // Nothing else here hides the overlay; it stays up until the retry button is
                // tapped, even if a later page loads.
                offlineOverlay.visibility = View.VISIBLE
            }
        }
        findViewById<View>(R.id.btnRetry)!!.setOnClickListener {
            // The overlay is hidden before reloading, so a reload that fails again shows it again
            // through onReceivedError.
            offlineOverlay.visibility = View.GONE
            webView.reload()
        }
        // A target URL extra, such as one from a tapped notification, takes precedence; without it
        // the base URL loads.
        webView.loadUrl(intent.getStringExtra(AppConfig.EXTRA_TARGET_URL) ?: AppConfig.BASE_URL)

        // KEEP leaves an already scheduled poll with this name in place, so recreating the
        // activity does not restart its 15-minute period, which is WorkManager's shortest allowed
        // interval.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            POLL_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<NotificationPollWorker>(15, TimeUnit.MINUTES).build()
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The poll is enqueued before this request, so it stays scheduled whatever the user
            // answers.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    /** Tap notifikasi saat activity sudah terbuka (SINGLE_TOP): muat target URL-nya. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without the extra leaves the current page as it is.
        intent.getStringExtra(AppConfig.EXTRA_TARGET_URL)?.let { webView.loadUrl(it) }
    }

    companion object {
        /**
         * Tests look up the scheduled poll by this name.
         */
        const val POLL_WORK_NAME = "zensavia_notification_poll"
    }
}
