/*
 * JVM side of the platform logging hooks: writes timestamped lines to standard error unless a
 * system property turns them off.
 */
package xyz.velmelix.memo.core.log

import java.time.LocalTime
import java.time.format.DateTimeFormatter

// Desktop logging is always on; opt out with -Daprenzo.log=off.
private val enabledOnDesktop = System.getProperty("aprenzo.log") != "off"

/**
 * The property is read once when this file's values are initialized, so changing it later has no
 * effect.
 */
internal fun platformLogEnabled(): Boolean = enabledOnDesktop

private val time = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")

internal fun platformLog(
    level: AppLogLevel,
    tag: String,
    message: String,
    error: Throwable?,
) {
    // The level shows as its first letter, so a warning prints as "W/" before the tag.
    System.err.println("${LocalTime.now().format(time)} ${level.name.first()}/$tag: $message")
    // Only the throwable's string form is printed, not its stack trace.
    if (error != null) System.err.println("    $error")
}
