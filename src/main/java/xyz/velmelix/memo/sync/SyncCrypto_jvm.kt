/*
 * On JVM, sync encryption always resolves to the JavaSyncCrypto implementation.
 */
package xyz.velmelix.memo.sync

fun platformSyncCrypto(): SyncCrypto? = JavaSyncCrypto
