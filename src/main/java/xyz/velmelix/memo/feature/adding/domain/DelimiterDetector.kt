/*
 * Detects the delimiter that pasted lines share by testing each Delimiter entry, in declaration
 * order, against the share threshold.
 */
package xyz.velmelix.memo.feature.adding.domain

/**
 * Picks the first delimiter that occurs in at least [DELIMITER_MIN_SHARE] of the lines.
 *
 * @param lines pasted lines, as typed by the user
 * @return the detected delimiter, or null when there are no lines or no delimiter is common enough
 */
fun detectDelimiter(lines: List<String>): Delimiter? {
  if (lines.isEmpty()) return null

  // Declaration order breaks ties. With 5 lines, a delimiter needs 3 of them (5 × 0.6 = 3.0).
  return Delimiter.entries.firstOrNull { delimiter ->
    lines.count { it.contains(delimiter.token) } >= lines.size * DELIMITER_MIN_SHARE
  }
}

/**
 * Minimum share of lines that must contain a delimiter for it to be detected.
 */
const val DELIMITER_MIN_SHARE = 0.6
