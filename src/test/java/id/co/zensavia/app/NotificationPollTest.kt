/*
 * Robolectric tests for the notification poll, served by NotifStub from a campaigns file. The
 * first test runs the scheduled worker end to end: building MainActivity enqueues it, and it posts
 * one notification per file line and stores the highest id as the cursor in shared preferences. A
 * second forced period then posts nothing. The second test calls NotificationHelper.syncNow
 * directly to check which items are skipped and when the cursor moves.
 */
package id.co.zensavia.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.NotifStub

/** Job 3 against the backend stub, then the rules of syncNow. */
@RunWith(RobolectricTestRunner::class)
class NotificationPollTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val shown get() = shadowOf(manager)
    /**
     * Gives -1 while the cursor key has never been written.
     */
    private val cursor get() = app.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE).getInt(AppConfig.KEY_LAST_CAMPAIGN_ID, -1)

    @Before
    fun setUp() {
        // Work runs on the calling thread, so the assertions can follow the activity's setup with
        // no waiting.
        val config = Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, config)
    }

    /**
     * Writes the given lines, joined by newlines, into a new temp file and points the stub at it;
     * start only swaps the file when the server is already running.
     */
    private fun serve(vararg campaigns: String) =
        NotifStub.start(File.createTempFile("campaigns", ".tsv").apply { writeText(campaigns.joinToString("\n")) }.toPath())

    @Test
    fun scheduledPollPostsEachCampaignThenSendsNewSinceId() {
        // The system property "campaigns" can name another file; otherwise the path is resolved
        // against the working directory.
        val file = File(System.getProperty("campaigns", "stubs/campaigns.tsv"))
        NotifStub.start(file.toPath())
        // Granted before the activity is built, so the poll that runs during setup is allowed to
        // post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java).setup() // schedules the poll, which runs at once

        val campaigns = file.readLines().map { it.split('\t') }
        // For these checks to hold, every line needs four tab-separated fields and its own id,
        // since each id keys one notification.
        assertEquals(campaigns.size, shown.size())
        for ((id, title, body, url) in campaigns) {
            val notification = shown.getNotification(id.toInt())
            assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE))
            assertEquals(body, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            // The tap intent carries the click URL in the same extra that MainActivity reads.
            assertEquals(url, shadowOf(notification.contentIntent).savedIntent.getStringExtra(AppConfig.EXTRA_TARGET_URL))
        }
        // With ids 3, 5 and 4 in the file, the expected cursor is 5.
        assertEquals(campaigns.maxOf { it[0].toInt() }, cursor)

        // The next poll sends that cursor as since_id, so nothing is posted again.
        manager.cancelAll()
        // single() also asserts that exactly one work item exists under the unique name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(MainActivity.POLL_WORK_NAME).get().single()
        // This marks the period as elapsed, so the worker runs again at once.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work.id)
        assertEquals(0, shown.size())
    }

    @Test
    fun syncSkipsInvalidItemsKeepsCursorOnFailureAndMovesItWithoutPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Id 0 and the blank body " " are expected to be skipped, leaving only id 8.
        serve("0\tNo id\tBody\tu", "7\tNo body\t \tu", "8\tOk\tBody\tu")
        NotificationHelper.syncNow(app)
        assertEquals(1, shown.size())
        assertEquals("Ok", shown.getNotification(8).extras.getString(Notification.EXTRA_TITLE))
        assertEquals(8, cursor)

        NotifStub.start(File("missing.tsv").toPath()) // the stub answers 500
        NotificationHelper.syncNow(app)
        // A failed request leaves the cursor at 8, so the next poll asks from 8 again.
        assertEquals(8, cursor)

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        serve("9\tPromo\tBody\tu")
        NotificationHelper.syncNow(app)
        // The one notification is still the earlier one for id 8; id 9 is not posted without
        // permission.
        assertEquals(1, shown.size())
        // The cursor moves past 9 anyway, so that campaign is not offered again once permission is
        // granted.
        assertEquals(9, cursor)
    }
}
