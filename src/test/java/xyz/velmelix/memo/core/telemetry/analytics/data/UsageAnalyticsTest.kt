/*
 * Wires UsageAnalytics to a database-backed queue and an HTTP sender that posts to a local server,
 * then checks consent. With consent on, tracked events are queued, and a flush sends them and
 * empties the queue. With consent off, nothing is queued or sent.
 */
package xyz.velmelix.memo.core.telemetry.analytics.data

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import xyz.velmelix.memo.core.settings.InMemorySettingsStore
import xyz.velmelix.memo.core.telemetry.analytics.AnalyticsEvent
import xyz.velmelix.memo.core.telemetry.analytics.SessionKind
import xyz.velmelix.memo.core.telemetry.analytics.UsageAnalytics
import xyz.velmelix.memo.stubs.StandInServer
import xyz.velmelix.memo.sync.remote.aprenzoHttpClient
import xyz.velmelix.memo.training.openDesktopDatabase

class UsageAnalyticsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun consentOnQueuesAndSendsEventsConsentOffSendsNothing() = runBlocking<Unit> {
        val server = StandInServer(dir.resolve("config.json").toFile()).start()
        try {
            val queue = SqlDelightAnalyticsQueue(openDesktopDatabase(dir))
            val analytics = UsageAnalytics(
                InMemorySettingsStore(), queue,
                HttpAnalyticsSender(aprenzoHttpClient(), server.url + "/v1/analytics"),
                System::currentTimeMillis, "desktop", 10000, "linux-6", { "en" },
            )
            // Consent is switched on before tracking. The second half shows that events tracked
            // with consent off are not queued.
            analytics.setEnabled(true)
            analytics.track(AnalyticsEvent.AppOpen)
            analytics.track(AnalyticsEvent.SessionFinish(SessionKind.entries.first(), 12, 300_000, 0.8))
            assertEquals(2, queue.size())
            // flush posts both queued events and removes them, and the server's counter confirms
            // that two arrived.
            analytics.flush()
            assertEquals(0, queue.size())
            assertEquals(2, server.analyticsEvents.get())

            // Once consent is withdrawn, the queue stays empty and the server count stays at two
            // after another track and flush.
            analytics.setEnabled(false)
            analytics.track(AnalyticsEvent.AppOpen)
            analytics.flush()
            assertEquals(0, queue.size())
            assertEquals(2, server.analyticsEvents.get())
        } finally {
            server.stop()
        }
    }
}
