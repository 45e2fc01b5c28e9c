package xyz.velmelix.memo.sync.remote

/** Non-success API response carrying the error code from the response body. */
class AprenzoApiException(val status: Int, val code: String?) : Exception("Aprenzo API error $status ${code ?: ""}")
