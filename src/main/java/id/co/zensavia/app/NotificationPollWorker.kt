/*
 * Runs one notification poll per execution on WorkManager's background thread and always reports
 * success, because syncNow handles its own errors.
 */
package id.co.zensavia.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Worker background untuk polling notifikasi backend.
 */
class NotificationPollWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        NotificationHelper.syncNow(applicationContext)
        return Result.success()
    }
}
