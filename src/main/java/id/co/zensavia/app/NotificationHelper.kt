/*
 * Polls a backend endpoint for notification items newer than a stored id and posts each valid one
 * as a system notification whose tap opens MainActivity with a target URL. syncNow drives the
 * flow: it makes sure the channel exists, reads the stored cursor and a per-install id from one
 * SharedPreferences file, and sends both in a GET query. It then posts items only if
 * canPostNotifications allows. The cursor and sync time are written back only after a 200 response
 * with success true, so a failed poll retries from the same point.
 */
package id.co.zensavia.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONObject

/**
 * Helper notifikasi Zensavia Mobile App.
 *
 * Fitur:
 * - Create NotificationChannel
 * - Poll API backend via HttpURLConnection
 * - Parsing JSON via org.json
 * - Build notifikasi dengan ikon ic_stat_zensavia
 * - Tap notifikasi membuka MainActivity dengan target URL
 * - SharedPreferences tracking (last_campaign_id)
 */
object NotificationHelper {

    /**
     * Buat NotificationChannel "zensavia_updates" jika belum ada.
     */
    fun ensureChannel(context: Context) {
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Returns early once the channel exists, so the channel is created a single time and later
        // calls cost only a lookup.
        if (mgr.getNotificationChannel(AppConfig.NOTIFICATION_CHANNEL_ID) != null) return

        val ch = NotificationChannel(
            AppConfig.NOTIFICATION_CHANNEL_ID,
            AppConfig.NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifikasi produk baru, layanan baru, dan promo resmi Zensavia"
            enableLights(true)
            lightColor = Color.parseColor("#008FDC")
        }
        mgr.createNotificationChannel(ch)
    }

    /**
     * Ambil atau buat UUID device untuk tracking per-device notification.
     */
    fun getOrCreateDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
        var deviceId = prefs.getString(AppConfig.KEY_DEVICE_UUID, null)
        if (deviceId.isNullOrBlank()) {
            // A UUID string without dashes is 32 hex characters, so take(32) keeps all of them;
            // the value then persists across syncs until app data is cleared.
            deviceId = UUID.randomUUID().toString().replace("-", "").take(32)
            prefs.edit().putString(AppConfig.KEY_DEVICE_UUID, deviceId).apply()
        }
        return deviceId
    }

    /**
     * Cek apakah notifikasi bisa ditampilkan (permission granted + notifikasi aktif).
     */
    fun canPostNotifications(context: Context): Boolean {
        // From API 33 the runtime POST_NOTIFICATIONS grant is required as well; on older versions
        // only the app-level enabled switch is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Polling notifikasi dari backend sekali.
     * Menampilkan notifikasi yang dikirim backend sejak last_campaign_id.
     * Dipanggil dari Worker (background thread).
     */
    fun syncNow(context: Context) {
        ensureChannel(context)
        val prefs = context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
        // A default of -1 means the first sync sends since_id=-1, asking for every item.
        val lastId = prefs.getInt(AppConfig.KEY_LAST_CAMPAIGN_ID, -1)
        val deviceId = getOrCreateDeviceId(context)

        var conn: HttpURLConnection? = null
        try {
            val encodedVer = URLEncoder.encode(AppConfig.APP_VERSION, "UTF-8")
            val encodedDev = URLEncoder.encode(deviceId, "UTF-8")
            val endpoint = "${AppConfig.NOTIF_API_URL}?since_id=$lastId&app_ver=$encodedVer&dev_id=$encodedDev"

            conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("User-Agent", "Mozilla/5.0 ${AppConfig.USER_AGENT_SUFFIX}")
                setRequestProperty("Accept", "application/json")
            }

            // Any non-200 status exits without touching prefs; the finally block still
            // disconnects.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return

            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            if (!json.optBoolean("success", false)) return

            // Falls back to the stored id when latest_id is absent. Example: lastId -1, latest_id
            // 40, items 38 and 42 give maxSeenId 40, then 42 after the loop, so 42 is stored.
            val latestId = json.optInt("latest_id", lastId)
            val arr = json.optJSONArray("notifications")
            var maxSeenId = Math.max(lastId, latestId)

            // When permission is missing the loop is skipped, but latest_id still advances the
            // cursor, so those items are not offered again.
            if (arr != null && arr.length() > 0 && canPostNotifications(context)) {
                val mgr = NotificationManagerCompat.from(context)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val id = obj.optInt("id", 0)
                    val title = obj.optString("title", "Info Terbaru Zensavia")
                    val bodyText = obj.optString("body", "")
                    val clickUrl = obj.optString("click_url", AppConfig.BASE_URL)

                    // Entries without a positive id or with a blank body are skipped and do not
                    // raise maxSeenId themselves.
                    if (id <= 0 || bodyText.isBlank()) continue

                    // Intent tap → buka MainActivity dengan extra target URL
                    val intent = Intent(context, MainActivity::class.java).apply {
                        // NEW_TASK is needed because the context here can be the application
                        // context; CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead
                        // of stacking a new one.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_NEW_TASK
                        putExtra(AppConfig.EXTRA_TARGET_URL, clickUrl)
                    }
                    // Using the item id as request code gives each notification its own
                    // PendingIntent; FLAG_UPDATE_CURRENT replaces the URL extra if the same id is
                    // posted again.
                    val pendingIntent = PendingIntent.getActivity(
                        context,
                        id,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    val notif = NotificationCompat.Builder(context, AppConfig.NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_zensavia)  // Logo Zensavia
                        .setColor(Color.parseColor("#008FDC"))
                        .setContentTitle(title)
                        .setContentText(bodyText)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(bodyText))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .build()

                    try {
                        // Posting with the same id replaces any notification already shown under
                        // that id.
                        mgr.notify(id, notif)
                    } catch (e: SecurityException) {
                        // Permission revoked saat runtime
                    }

                    // This runs even when notify threw, so a failed post still advances the
                    // cursor.
                    if (id > maxSeenId) maxSeenId = id
                }
            }

            // Update last_campaign_id
            if (maxSeenId >= 0) {
                // Reached only when maxSeenId is at least 0; with lastId -1, no latest_id and no
                // posted items, nothing is saved, including the sync time.
                prefs.edit()
                    .putInt(AppConfig.KEY_LAST_CAMPAIGN_ID, maxSeenId)
                    .putLong(AppConfig.KEY_LAST_SYNC_MS, System.currentTimeMillis())
                    .apply()
            }
        } catch (e: Exception) {
            // Gagal jaringan/parsing, diabaikan
        } finally {
            // Runs on the early returns and on swallowed exceptions too, releasing the connection
            // in every case.
            conn?.disconnect()
        }
    }
}
