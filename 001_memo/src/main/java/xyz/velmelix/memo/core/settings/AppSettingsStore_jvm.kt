package xyz.velmelix.memo.core.settings

/** Desktop app settings: `java.util.prefs.Preferences`. */
actual fun appSettingsStore(): AppSettingsStore = JavaPreferencesSettingsStore()
