package xyz.velmelix.memo.core.settings

/** Desktop app settings: `java.util.prefs.Preferences`. */
fun appSettingsStore(): AppSettingsStore = JavaPreferencesSettingsStore()
