/*
 * Points crash reporting at a local server through a DSN system property, sends one report and
 * waits until the server has counted it. Sentry, the property and the server are torn down in
 * finally, so later tests do not inherit them.
 */
package xyz.velmelix.memo.core.telemetry

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import io.sentry.kotlin.multiplatform.Sentry
import org.junit.jupiter.api.io.TempDir
import xyz.velmelix.memo.stubs.StandInServer

class CrashReportingTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun aTestCrashFromTheTestingToolsReachesTheCrashReportIngest() = runBlocking<Unit> {
        val server = StandInServer(dir.resolve("config.json").toFile()).start()
        try {
            // The DSN is set before startCrashReporting so that the started client sends to the
            // local server's port.
            System.setProperty("aprenzo.sentry.dsn", "http://publickey@127.0.0.1:${server.port}/1")
            startCrashReporting()
            // Reporting is switched on explicitly. Delivery happens asynchronously, so the test
            // polls the server's counter every 50 ms for up to 20 seconds.
            CrashReporting.instance!!.setEnabled(true)
            CrashReporting.reporter.report(IllegalStateException("Aprenzo test error (Settings → For testing)"), "settings.testing")
            withTimeout(20_000) { while (server.crashReports.get() == 0) delay(50) }
            assertEquals(1, server.crashReports.get())
        } finally {
            Sentry.close()
            System.clearProperty("aprenzo.sentry.dsn")
            server.stop()
        }
    }
}
