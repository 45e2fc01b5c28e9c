package xyz.velmelix.memo.core.telemetry.analytics

/** What became of one send: settle the queue first, then decide whether to carry on. */
enum class SendResult {
    /** Accepted — delete the batch, carry on. */
    SENT,

    /** Rejected permanently — retrying would loop forever. Delete it too. */
    REFUSED,

    /** Transient — keep the batch, come back later. */
    FAILED,
}
