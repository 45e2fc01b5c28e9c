/*
 * JVM version of getPlatform, which builds a new JVMPlatform on each call.
 */
package xyz.velmelix.memo

fun getPlatform(): Platform = JVMPlatform()
