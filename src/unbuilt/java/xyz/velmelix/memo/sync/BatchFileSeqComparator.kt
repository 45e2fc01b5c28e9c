/*
 * Compares batch files by their seq values, so a sort puts lower sequence numbers first.
 */
package xyz.velmelix.memo.sync

/** Orders batch files by sequence number, lowest first. */
internal class BatchFileSeqComparator : Comparator<SyncEngine.BatchFile> {
    override fun compare(a: SyncEngine.BatchFile, b: SyncEngine.BatchFile): Int = a.seq.compareTo(b.seq)
}
