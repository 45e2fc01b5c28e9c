/*
 * Wraps the given name as "Hello, name!" with no trimming or null handling.
 */
package xyz.velmelix.memo

fun sayHello(to: String): String = "Hello, $to!"
