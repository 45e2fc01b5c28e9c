/*
 * Holds secrets in a plain map for this object's lifetime; a null value removes the entry.
 */
package xyz.velmelix.memo.sync

class InMemorySecretStore : SecretStore {
    private val values = mutableMapOf<String, String>()

    override fun get(name: String): String? = values[name]

    override fun put(name: String, value: String?) {
        if (value == null) values.remove(name) else values[name] = value
    }
}
