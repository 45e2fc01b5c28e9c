/*
 * Checks that detectDelimiter picks a delimiter that two of three lines share, and returns null
 * when only one line has one or the list is empty.
 */
package xyz.velmelix.memo.feature.adding.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DelimiterDetectorTest {
  @Test
  fun picksTheFirstDelimiterThatMostLinesShare() {
    assertEquals(Delimiter.TAB, detectDelimiter(listOf("Hund\tdog", "Katze\tcat", "Maus - mouse")))
    assertEquals(Delimiter.EM_DASH, detectDelimiter(listOf("a — b", "c — d", "e")))
    assertNull(detectDelimiter(listOf("a — b", "c", "d")))
    assertNull(detectDelimiter(emptyList()))
  }
}
