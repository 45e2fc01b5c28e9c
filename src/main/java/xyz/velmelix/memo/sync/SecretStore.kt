/*
 * Both implementations shown treat a null value as deleting the name.
 */
package xyz.velmelix.memo.sync

interface SecretStore {
    fun get(name: String): String?
    fun put(name: String, value: String?)
}
