/*
 * Checks that SqlDelightAnalyticsQueue trims to its keep limit, keeps events across a reopened
 * database, round-trips quoted property values, and removes events up to a given id.
 */
package xyz.velmelix.memo.core.telemetry.analytics.data

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir
import xyz.velmelix.memo.training.openDesktopDatabase

class SqlDelightAnalyticsQueueTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun keepsTheNewestEventsUpToItsSize() {
    val queue = SqlDelightAnalyticsQueue(openDesktopDatabase(dir))
    // Adding five events with keep = 3 leaves only the three newest, n = 3 to 5.
    for (n in 1..5) queue.add("answer", mapOf("n" to "$n", "mode" to "pick \"quoted\""), atMillis = n * 100L, keep = 3)

    val kept = SqlDelightAnalyticsQueue(openDesktopDatabase(dir)).oldest(10)
    assertEquals(listOf("3", "4", "5"), kept.map { it.properties["n"] })
    assertEquals("pick \"quoted\"", kept.first().properties["mode"])
    assertEquals(listOf(300L, 400L, 500L), kept.map { it.atMillis })

    // Removes every event up to and including kept[1] (n = 3 and 4), leaving n = 5.
    queue.removeUpTo(kept[1].id)
    assertEquals(listOf("5"), queue.oldest(10).map { it.properties["n"] })
    assertEquals(1, queue.size())
  }
}
