/*
 * Wraps the pure decideUpdate policy with the state it needs at run time: a config seeded from the
 * repository cache and replaced by refresh, a session-only sync pause, a snooze and a simulation
 * override. The snooze and simulation are saved to AppSettingsStore as strings and read back once
 * at construction. status is recomputed from this Compose state on every read, and blocksSync,
 * bannerVisible and snooze all build on it.
 */
package xyz.velmelix.memo.feature.update.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import xyz.velmelix.memo.AppVersion
import xyz.velmelix.memo.core.settings.AppSettingsStore
import xyz.velmelix.memo.feature.update.data.UpdateConfigRepository
import xyz.velmelix.memo.feature.update.domain.ClientPlatform
import xyz.velmelix.memo.feature.update.domain.SyncPauseReason
import xyz.velmelix.memo.feature.update.domain.UpdateSimulation
import xyz.velmelix.memo.feature.update.domain.UpdateStatus
import xyz.velmelix.memo.feature.update.domain.currentClientPlatform
import xyz.velmelix.memo.feature.update.domain.decideUpdate

/**
 * Runtime state around the pure [decideUpdate] policy: the cached/refreshed config, a
 * sticky synchronization pause, a 3-day snooze, and the diagnostic override.
 */
class UpdateModel(
    private val repository: UpdateConfigRepository?,
    private val store: AppSettingsStore,
    private val nowMillis: () -> Long,
    private val platform: ClientPlatform = currentClientPlatform(),
    private val build: Int = AppVersion.BUILD,
) {
    /**
     * Seeded from the cache so status has a config before any refresh; stays null when there is no
     * repository.
     */
    private var config by mutableStateOf(repository?.cached())

    /** Sticky for the session: only OLD_APP may replace an earlier reason. */
    var syncPause: SyncPauseReason? by mutableStateOf(null)
        private set

    /**
     * A missing or unrecognised stored name falls back to NONE.
     */
    var simulation by mutableStateOf(
        UpdateSimulation.entries.firstOrNull { it.name == store.getString(KEY_SIMULATION) }
            ?: UpdateSimulation.NONE,
    )
        private set

    /**
     * An absent or unparsable stored value reads as 0, which leaves nothing snoozed.
     */
    private var snoozedBuild by mutableStateOf(store.getString(KEY_SNOOZED_BUILD)?.toIntOrNull() ?: 0)
    private var snoozedUntil by mutableStateOf(store.getString(KEY_SNOOZED_UNTIL)?.toLongOrNull() ?: 0L)

    /**
     * The day index is millis floor-divided by 86,400,000, so 172,800,000 ms is day 2.
     */
    val status: UpdateStatus
        get() = decideUpdate(
            config = config,
            platform = platform,
            build = build,
            today = nowMillis().floorDiv(DAY_MILLIS),
            pausedBySync = syncPause,
            simulation = simulation,
        )

    /** True when syncing must not run. */
    val blocksSync: Boolean
        get() = status.let { it is UpdateStatus.SyncPaused || it is UpdateStatus.Stopped }

    /** Release URL for the current platform, or the fallback. */
    val updateUrl: String
        get() = config?.releaseFor(platform)?.url ?: FALLBACK_UPDATE_URL

    /**
     * A newer build ends an Available snooze early: after snoozing build 120, a release of 121
     * shows the banner at once.
     */
    val bannerVisible: Boolean
        get() = when (val s = status) {
            UpdateStatus.UpToDate, is UpdateStatus.Stopped -> false
            is UpdateStatus.SyncPaused -> true
            is UpdateStatus.Available -> s.latest > snoozedBuild || nowMillis() >= snoozedUntil
            is UpdateStatus.SyncWillPause -> nowMillis() >= snoozedUntil
        }

    suspend fun refresh() {
        // A missing repository or a null refresh result keeps the current config.
        repository?.refresh()?.let { config = it }
    }

    /** A sync was refused: latch the pause for the whole session. */
    fun syncPaused(reason: SyncPauseReason) {
        // The first reason latches, and a later OLD_APP overrides it, but OLD_APP is never
        // replaced by another reason.
        if (syncPause == null || reason == SyncPauseReason.OLD_APP) syncPause = reason
    }

    fun snooze() {
        // For a status other than Available, the earlier build is kept and only the time window
        // moves.
        snoozedBuild = (status as? UpdateStatus.Available)?.latest ?: snoozedBuild
        // Three days is 259,200,000 ms past now.
        snoozedUntil = nowMillis() + SNOOZE_DAYS * DAY_MILLIS
        store.putString(KEY_SNOOZED_BUILD, snoozedBuild.toString())
        store.putString(KEY_SNOOZED_UNTIL, snoozedUntil.toString())
    }

    fun simulate(value: UpdateSimulation) {
        simulation = value
        store.putString(KEY_SIMULATION, value.name)
        // With snoozedUntil at 0, any current time passes the check in bannerVisible, so the
        // banner shows while snoozedBuild is left as is.
        if (value != UpdateSimulation.NONE) {
            // The snooze is for real update decisions — keep it out of testing.
            snoozedUntil = 0L
            store.putString(KEY_SNOOZED_UNTIL, "0")
        }
    }

    companion object {
        const val SNOOZE_DAYS = 3L
        private const val DAY_MILLIS = 86_400_000L
        private const val KEY_SIMULATION = "testing.update_simulation"
        private const val KEY_SNOOZED_BUILD = "update.snoozed_build"
        private const val KEY_SNOOZED_UNTIL = "update.snoozed_until"
    }
}

/** Used when the config has no release URL for the current platform. */
const val FALLBACK_UPDATE_URL: String = "https://app.example/#download"
