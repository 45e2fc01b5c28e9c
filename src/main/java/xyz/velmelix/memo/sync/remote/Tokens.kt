package xyz.velmelix.memo.sync.remote

/** A live session. */
data class Tokens(
    val userId: String,
    val sessionId: String,
    val accessToken: String,
    val expiresInSeconds: Long,
    val refreshToken: String,
)
