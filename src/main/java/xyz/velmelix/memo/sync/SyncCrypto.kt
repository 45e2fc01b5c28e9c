/*
 * Keyed authenticated encryption: open reverses seal given identical key, nonce and associated
 * data.
 */
package xyz.velmelix.memo.sync

// 鍵付き AEAD。
interface SyncCrypto {
  fun randomBytes(size: Int): ByteArray
  fun seal(key: ByteArray, nonce: ByteArray, plain: ByteArray, associated: ByteArray): ByteArray
  fun open(key: ByteArray, nonce: ByteArray, sealed: ByteArray, associated: ByteArray): ByteArray
}
