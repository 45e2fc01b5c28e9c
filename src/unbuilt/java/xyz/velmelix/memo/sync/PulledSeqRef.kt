/*
 * Exposes a SyncEngine's pulledSeq as a String-to-Long function object.
 */
package xyz.velmelix.memo.sync

internal class PulledSeqRef(private val receiver: SyncEngine) : (String) -> Long by receiver::pulledSeq
