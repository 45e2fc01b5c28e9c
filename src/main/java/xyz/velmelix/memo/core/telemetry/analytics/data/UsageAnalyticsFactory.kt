/*
 * The app's one UsageAnalytics: consent and install data in the settings store, events queued in
 * MemoStorage's queue and sent to the collector beside the sync API.
 */
package xyz.velmelix.memo.core.telemetry.analytics.data

import java.util.Locale
import xyz.velmelix.memo.AppVersion
import xyz.velmelix.memo.core.locale.AppLanguage
import xyz.velmelix.memo.core.settings.SettingsKeys
import xyz.velmelix.memo.core.settings.appSettingsStore
import xyz.velmelix.memo.core.telemetry.analytics.UsageAnalytics
import xyz.velmelix.memo.core.telemetry.analytics.analyticsOsVersion
import xyz.velmelix.memo.feature.update.domain.currentClientPlatform
import xyz.velmelix.memo.sync.remote.aprenzoHttpClient
import xyz.velmelix.memo.sync.remote.syncApiUrl
import xyz.velmelix.memo.training.appClock
import xyz.velmelix.memo.training.data.MemoStorage

fun usageAnalytics(): UsageAnalytics = UsageAnalytics.shared {
    val store = appSettingsStore()
    UsageAnalytics(
        store = store,
        queue = MemoStorage.analyticsQueue,
        sender = HttpAnalyticsSender(aprenzoHttpClient(), syncApiUrl().trimEnd('/') + "/v1/analytics"),
        clock = appClock()::nowMillis,
        platform = currentClientPlatform().id,
        build = AppVersion.BUILD,
        os = analyticsOsVersion(),
        language = { AppLanguage.fromStored(store.getString(SettingsKeys.APP_LANGUAGE)).tag ?: Locale.getDefault().language },
    )
}
