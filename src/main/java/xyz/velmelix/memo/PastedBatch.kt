package xyz.velmelix.memo

import xyz.velmelix.memo.feature.adding.domain.AddedBatch

/** The result of a paste — the batch, and the id of the set created for it, if any. */
internal data class PastedBatch(val batch: AddedBatch, val createdSetId: String?)
