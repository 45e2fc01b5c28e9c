/*
 * Builds a coarse OS label by matching the lowercased os.name by prefix, then passing the family
 * and the raw os.version to osLabel.
 */
package xyz.velmelix.memo.core.telemetry.analytics

/** Coarse OS family and version read from the JVM's own system properties. */
public fun analyticsOsVersion(): String {
    // A missing property reads as empty and falls to other.
    val name = System.getProperty("os.name", "").orEmpty().lowercase()
    val family = when {
        name.startsWith("mac") -> "macos"
        name.startsWith("windows") -> "windows"
        name.startsWith("linux") -> "linux"
        else -> "other"
    }
    val version = System.getProperty("os.version", "").orEmpty()
    return osLabel(family, version)
}
