/*
 * Builds a hello greeting that names the current platform, using getPlatform and sayHello.
 */
package xyz.velmelix.memo

class Greeting {
    private val platform = getPlatform()

    fun greet(): String {
        return sayHello(platform.name)
    }
}
