/*
 * Holds compile-time constants shared by the notification code: the polling endpoint built from
 * the base URL, the version reused in the query and the User-Agent, preference names, channel
 * identity and the intent extra key.
 */
package id.co.zensavia.app

/**
 * Konstanta konfigurasi aplikasi Zensavia Mobile App.
 */
object AppConfig {
    const val BASE_URL = "https://store.example"
    /**
     * Built from BASE_URL at compile time, so changing the base also moves the polling endpoint.
     */
    const val NOTIF_API_URL = "$BASE_URL/api/mobile/notifications"
    const val APP_VERSION = "1.0.0"
    const val USER_AGENT_SUFFIX = "ZensaviaAndroidApp/$APP_VERSION"

    // SharedPreferences
    const val PREFS_NAME = "zensavia_app_prefs"
    const val KEY_LAST_CAMPAIGN_ID = "last_campaign_id"
    const val KEY_LAST_SYNC_MS = "last_sync_ms"
    const val KEY_DEVICE_UUID = "device_uuid"

    // Notifikasi
    const val NOTIFICATION_CHANNEL_ID = "zensavia_updates"
    const val NOTIFICATION_CHANNEL_NAME = "Info Produk & Promo Zensavia"

    // Intent extras
    const val EXTRA_TARGET_URL = "extra_target_url"
}
