/*
 * Robolectric tests drive MainActivity by calling its WebViewClient callbacks directly through the
 * WebView shadow. They then check overlay visibility, the last URL handed to loadUrl and the
 * reload count. Before each test, WorkManager's test instance is installed, so the poll that
 * onCreate enqueues goes there.
 */
package id.co.zensavia.app

import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(app)

    /**
     * The package's launch intent carries no target extra, so the activity starts on the base URL.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun MainActivity.visibility(id: Int) = requireViewById<View>(id).visibility
    private val MainActivity.web get() = requireViewById<WebView>(R.id.webView)

    @Test
    fun showsShopWithSplashUntilFirstPageAndProgressWhileLoading() {
        val activity = launch().get()
        // This is the client set in onCreate; calling it directly stands for page events without
        // any network.
        val client = shadowOf(activity.web).webViewClient
        assertEquals(AppConfig.BASE_URL, shadowOf(activity.web).lastLoadedUrl)
        // The splash is still visible because no page has finished yet.
        assertEquals(View.VISIBLE, activity.visibility(R.id.splashOverlay))
        client.onPageStarted(activity.web, AppConfig.BASE_URL, null)
        assertEquals(View.VISIBLE, activity.visibility(R.id.progressBar))
        client.onPageFinished(activity.web, AppConfig.BASE_URL)
        assertEquals(View.GONE, activity.visibility(R.id.progressBar))
        assertEquals(View.GONE, activity.visibility(R.id.splashOverlay))
    }

    @Test
    @Suppress("DEPRECATION")
    fun failedMainPageShowsOfflineAndRetryReloads() {
        val activity = launch().get()
        // The deprecated four-argument form is called because that is the one MainActivity
        // overrides.
        shadowOf(activity.web).webViewClient.onReceivedError(activity.web, -2, "offline", AppConfig.BASE_URL)
        assertEquals(View.VISIBLE, activity.visibility(R.id.offlineOverlay))
        activity.requireViewById<View>(R.id.btnRetry).performClick()
        assertEquals(View.GONE, activity.visibility(R.id.offlineOverlay))
        // Exactly one reload proves the click handler ran once.
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
    }

    @Test
    fun notificationTapLoadsTargetOnNewStartAndInOpenActivity() {
        val tap = Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The extra goes on a copy, so tap itself holds only the later "b" extra added below.
        val started = launch(Intent(tap).putExtra(AppConfig.EXTRA_TARGET_URL, "https://store.example/a")).get()
        assertEquals("https://store.example/a", shadowOf(started.web).lastLoadedUrl)

        // newIntent delivers the intent to the running activity, so onNewIntent runs rather than
        // onCreate; the page was the base URL before, so "b" shows that onNewIntent loaded it.
        val open = launch().newIntent(tap.putExtra(AppConfig.EXTRA_TARGET_URL, "https://store.example/b"))
        assertEquals("https://store.example/b", shadowOf(open.get().web).lastLoadedUrl)
    }
}
