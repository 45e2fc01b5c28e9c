/*
 * Compares snapshot indexes by createdAt in reverse, so a sort puts the latest first.
 */
package xyz.velmelix.memo.sync

/** Orders index snapshots newest first. */
internal class SnapshotIndexCreatedAtComparator : Comparator<SnapshotIndex> {
    override fun compare(a: SnapshotIndex, b: SnapshotIndex): Int = b.createdAt.compareTo(a.createdAt)
}
