package xyz.velmelix.memo.sync.remote

/** The signed-in session: identifiers plus access and refresh tokens. */
data class Session(
    val userId: String,
    val sessionId: String,
    val accessToken: String,
    val accessExpiresAt: Long,
    val refreshToken: String,
)
