/*
 * Interface that yields an access token and, once a given token has been rejected, a replacement.
 */
package xyz.velmelix.memo.sync.remote

interface AuthProvider {
    suspend fun accessToken(): String?
    suspend fun tokenRejected(rejected: String): String?
}
