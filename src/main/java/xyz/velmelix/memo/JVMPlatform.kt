/*
 * JVM platform that takes its name from the Java version property, and its device name from the OS
 * name or "Computer".
 */
package xyz.velmelix.memo

class JVMPlatform: Platform {
    override val name: String = "Java ${System.getProperty("java.version")}"
    override val deviceName: String = System.getProperty("os.name") ?: "Computer"
}
