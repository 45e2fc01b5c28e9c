/*
 * Routes leveled log calls through one private write path: a message goes to the platform log when
 * the platform check allows it, and every non-debug message also becomes a crash-report
 * breadcrumb. The platform check and output come from the expect/actual pair platformLogEnabled
 * and platformLog, so targets differ only there. The timed helper uses the same check to skip
 * measuring entirely.
 */
package xyz.velmelix.memo.core.log

import xyz.velmelix.memo.core.telemetry.CrashReporting
import kotlin.time.TimeSource

/**
 * Tiny, dependency-free leveled logger with a single write path.
 *
 * Every level goes to the platform log when it is enabled; info and warnings
 * also cross to the crash breadcrumb trail.
 */
object AppLog {
    /**
     * Evaluated on every access rather than cached, so each read repeats the platform check.
     */
    val enabled: Boolean
        get() = platformLogEnabled()

    fun d(tag: String, message: String) = write(AppLogLevel.DEBUG, tag, message, null)

    fun i(tag: String, message: String) = write(AppLogLevel.INFO, tag, message, null)

    /**
     * Records a suspicious-but-survivable condition: [error] goes to the
     * platform log, and a breadcrumb leaves it in the crash report's trail.
     */
    fun w(
        tag: String,
        message: String,
        error: Throwable? = null,
    ) = write(AppLogLevel.WARN, tag, message, error)

    /** Debug-logs how long [block] took; runs it untouched when logging is off. */
    inline fun <T> timed(
        tag: String,
        label: String,
        block: () -> T,
    ): T {
        if (!enabled) return block() // Don't time at all unless it will be printed.
        val start = TimeSource.Monotonic.markNow()
        val result = block()
        // Elapsed time is truncated to whole milliseconds, so a block taking 0.9 ms logs as 0 ms.
        d(tag, "$label: ${start.elapsedNow().inWholeMilliseconds} ms")
        return result
    }

    private fun write(
        level: AppLogLevel,
        tag: String,
        message: String,
        error: Throwable?,
    ) {
        if (platformLogEnabled()) {
            // The tag is prefixed only for the platform log; the breadcrumb below keeps the bare
            // tag.
            platformLog(level, "Aprenzo/$tag", message, error)
        }
        // Debug messages stay out of the breadcrumb trail.
        if (level != AppLogLevel.DEBUG) {
            // Breadcrumbs are written even when the platform log is off, and an attached error
            // adds only its class name, e.g. "sync failed (IOException)", never its message or
            // stack.
            CrashReporting.reporter.breadcrumb(tag, if (error == null) message else "$message (${error::class.simpleName})")
        }
    }
}
