/*
 * Describes one device's snapshot, split into numbered JSON parts, and derives its storage paths;
 * covers maps each device to the last sequence number included.
 */
package xyz.velmelix.memo.sync

// s/<deviceId>/<createdAt 13 桁 zero-pad>.idx
// s/<deviceId>/<createdAt 13 桁 zero-pad>/0001.json, ...
data class SnapshotIndex(
  val deviceId: String,
  val createdAt: Long,
  val parts: Int,
  // deviceId → 最後に含めた seq。
  val covers: Map<String, Long>,
) {
  val path: String get() = indexPath(deviceId, createdAt)

  /**
   * Part 1 of device d created at 42 maps to s/d/0000000000042/0001.json.
   */
  fun partPath(part: Int): String =
    "${folder(deviceId, createdAt)}/${part.toString().padStart(4, '0')}$PART_SUFFIX"

  // 自分の covers が他方以上なら、他方の内容は自分にすべて含まれている。
  fun includes(other: SnapshotIndex): Boolean =
    other.covers.all { (device, seq) -> (covers[device] ?: 0L) >= seq }

  companion object {
    const val FORMAT_VERSION = 1
    const val PREFIX = "s/"
    private const val INDEX_SUFFIX = ".idx"
    private const val PART_SUFFIX = ".json"

    /**
     * Padding to 13 digits makes string order match time order for non-negative timestamps of up
     * to 13 digits.
     */
    private fun folder(deviceId: String, createdAt: Long): String =
      "$PREFIX$deviceId/${createdAt.toString().padStart(13, '0')}"

    fun indexPath(deviceId: String, createdAt: Long): String =
      "${folder(deviceId, createdAt)}$INDEX_SUFFIX"

    fun isIndexPath(path: String): Boolean = path.startsWith(PREFIX) && path.endsWith(INDEX_SUFFIX)

    // index パス（".idx"）に対応するパーツ置き場（"/"）。
    fun partsFolder(indexPath: String): String = indexPath.removeSuffix(INDEX_SUFFIX) + "/"
  }
}
