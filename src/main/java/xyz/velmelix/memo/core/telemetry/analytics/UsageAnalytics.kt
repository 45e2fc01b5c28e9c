/*
 * Keeps analytics behind a stored consent flag, queues tracked events, and drains the queue in
 * batches through the sender. Both track and flush read the "privacy.usage_stats" setting, and
 * setEnabled writes it and empties the queue on opt-out. flush holds a mutex and sends the oldest
 * batches, each with a context built from the install id and install week. It deletes a batch only
 * on SENT or REFUSED. The install week is recorded at construction, while the install id is minted
 * on first use.
 */
package xyz.velmelix.memo.core.telemetry.analytics

import kotlin.random.Random
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.velmelix.memo.core.settings.AppSettingsStore
import xyz.velmelix.memo.core.settings.SettingsKeys

/**
 * The opt-in usage-analytics [Analytics] implementation.
 *
 * OFF until the user opts in. Off means off and gone: [track] drops events, and
 * turning it off clears the queue, without touching the install id.
 */
class UsageAnalytics(
    private val store: AppSettingsStore,
    private val queue: AnalyticsQueue,
    private val sender: AnalyticsSender,
    private val clock: () -> Long,
    private val platform: String,
    private val build: Int,
    private val os: String,
    private val language: () -> String,
    private val random: Random = Random.Default,
) : Analytics {

    /** Keeps concurrent [flush] calls from sending the same batch twice. */
    private val flushing = Mutex()

    init {
        // Only the first construction writes the week, so later launches keep the original value.
        if (store.getString(KEY_INSTALL_WEEK) == null) {
            store.putString(KEY_INSTALL_WEEK, isoWeek(clock()))
        }
    }

    /** Whether the in-app prompt has been answered at all, either way. */
    val consentAsked: Boolean get() = store.getString(SettingsKeys.USAGE_STATS) != null

    fun isEnabled(): Boolean = store.getString(SettingsKeys.USAGE_STATS) == ON

    fun setEnabled(enabled: Boolean) {
        store.putString(SettingsKeys.USAGE_STATS, if (enabled) ON else OFF)
        // Opting in leaves the queue as it is; only opting out empties it.
        if (!enabled) queue.clear()
    }

    override fun track(event: AnalyticsEvent) {
        if (!isEnabled()) return
        queue.add(
            name = event.name,
            properties = event.properties,
            atMillis = clock(),
            keep = MAX_QUEUED,
        )
    }

    suspend fun flush() {
        if (!isEnabled()) return
        flushing.withLock {
            // Loops until the queue is empty, a send fails transiently, or the user opts out.
            while (true) {
                // Re-check per batch: the user can opt out mid-flush, and a batch in
                // flight cannot be taken back.
                if (!isEnabled()) return
                val batch = queue.oldest(MAX_BATCH)
                if (batch.isEmpty()) return
                when (sender.send(AnalyticsBatch(context = context(), events = batch))) {
                    // Cuts the queue up to the last id in the batch, e.g. through id 106 when a
                    // full batch of 100 starts at id 7.
                    SendResult.SENT, SendResult.REFUSED -> queue.removeUpTo(batch.last().id)
                    // Leaves the batch queued for a later flush.
                    SendResult.FAILED -> return
                }
            }
        }
    }

    internal fun context(): AnalyticsContext =
        AnalyticsContext(
            installId = installId(),
            platform = platform,
            build = build,
            os = os,
            language = language(),
            // Kept from first launch; falls back to the current week if missing.
            installWeek = store.getString(KEY_INSTALL_WEEK) ?: isoWeek(clock()),
        )

    /** Random, minted on first use and kept in the settings store. */
    private fun installId(): String {
        store.getString(KEY_INSTALL_ID)?.let { return it }
        // Sixteen random bytes become 32 lowercase hex characters; e.g. byte -1 masks to 255,
        // written as ff.
        val minted = random.nextBytes(16).joinToString("") { byte ->
            (byte.toInt() and 0xFF).toString(16).padStart(2, '0')
        }
        store.putString(KEY_INSTALL_ID, minted)
        return minted
    }

    companion object {
        /** Caps the queue so a device offline for long does not store without bound. */
        const val MAX_QUEUED = 500

        /** Events sent per round trip. */
        const val MAX_BATCH = 100

        const val KEY_INSTALL_ID = "analytics.install_id"
        const val KEY_INSTALL_WEEK = "analytics.install_week"

        private const val ON = "on"
        private const val OFF = "off"

        /**
         * Holds the instance handed out by shared, made visible across threads once set.
         */
        @Volatile
        private var current: UsageAnalytics? = null

        /** Returns the shared instance, creating it with [create] on first use. */
        fun shared(create: () -> UsageAnalytics): UsageAnalytics =
            current ?: create().also { current = it }
    }
}
