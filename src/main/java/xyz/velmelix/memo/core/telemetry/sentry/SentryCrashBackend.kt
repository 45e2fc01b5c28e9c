/*
 * Sends crashes and breadcrumbs to Sentry with privacy-limiting options. start takes the DSN, the
 * environment and an optional release from the config. It also installs scrubBreadcrumb and
 * scrubEvent as hooks, so every breadcrumb and event passes through TelemetryScrub before it is
 * sent. report tags each exception with a caller-given location string, and stop closes the SDK.
 */
package xyz.velmelix.memo.core.telemetry.sentry

import io.sentry.kotlin.multiplatform.Sentry
import io.sentry.kotlin.multiplatform.SentryEvent
import io.sentry.kotlin.multiplatform.protocol.Breadcrumb
import io.sentry.kotlin.multiplatform.protocol.User
import xyz.velmelix.memo.core.telemetry.CrashReportingBackend
import xyz.velmelix.memo.core.telemetry.CrashReportingConfig
import xyz.velmelix.memo.core.telemetry.TelemetryScrub

/**
 * [CrashReportingBackend] backed by the Kotlin Multiplatform Sentry SDK.
 *
 * Sentry's default-PII data is never sent, and `beforeSend` / `beforeBreadcrumb` scrub
 * messages and breadcrumb URLs and reduce the user to its id.
 */
internal class SentryCrashBackend : CrashReportingBackend {

    override fun start(config: CrashReportingConfig) {
        Sentry.init {
            it.dsn = config.dsn
            it.environment = config.environment
            // The release is set only when the config gives one; otherwise the SDK keeps its own
            // value.
            config.release?.let { release -> it.release = release }
            it.sendDefaultPii = false
            // No screenshots or view hierarchies.
            it.attachScreenshot = false
            it.attachViewHierarchy = false
            // Only events captured explicitly are sent, not failed HTTP requests.
            it.enableCaptureFailedRequests = false
            // No tracing and no session replay.
            it.tracesSampleRate = null
            it.sessionReplay.sessionSampleRate = null
            it.sessionReplay.onErrorSampleRate = null
            it.maxBreadcrumbs = MAX_BREADCRUMBS
            it.beforeBreadcrumb = { breadcrumb -> scrubBreadcrumb(breadcrumb) }
            it.beforeSend = { event -> scrubEvent(event) }
        }
    }

    override fun stop() {
        Sentry.close()
    }

    override fun report(error: Throwable, where: String) {
        // The tag is set on the scope of this one capture, so later events do not carry this where
        // value.
        Sentry.captureException(error) { scope ->
            scope.setTag(TAG_WHERE, where)
        }
    }

    override fun breadcrumb(category: String, message: String) {
        // The category and message are passed on unscrubbed here; they are scrubbed later by the
        // beforeBreadcrumb hook set in start.
        Sentry.addBreadcrumb(Breadcrumb(message = message, category = category, type = "default"))
    }

    private companion object {
        const val TAG_WHERE = "where"

        /** Number of breadcrumbs Sentry keeps - see `options.maxBreadcrumbs` above. */
        const val MAX_BREADCRUMBS = 50
    }
}

/** Scrubs a breadcrumb's message and its `url` data entry in place. */
internal fun scrubBreadcrumb(breadcrumb: Breadcrumb): Breadcrumb {
    breadcrumb.message = breadcrumb.message?.let(TelemetryScrub::text)
    // Only a String url entry is rewritten; a missing or non-string value and all other keys stay
    // as they are.
    (breadcrumb.getData()?.get("url") as? String)?.let { breadcrumb.setData("url", TelemetryScrub.url(it)) }
    // This always returns the breadcrumb, so the hook scrubs breadcrumbs but never drops one.
    return breadcrumb
}

/**
 * Scrubs the identity, the message fields and the breadcrumbs of a [SentryEvent] before it
 * leaves the device.
 */
internal fun scrubEvent(event: SentryEvent): SentryEvent {
    event.serverName = null
    // Identity is reduced to the user id only; a user without an id is dropped.
    event.user = event.user?.id?.let { User(id = it) }
    event.message?.let { msg ->
        msg.message = msg.message?.let(TelemetryScrub::text)
        msg.formatted = msg.formatted?.let(TelemetryScrub::text)
    }
    // The event's own breadcrumb list is scrubbed as well and rebuilt as a new mutable list.
    event.breadcrumbs = event.breadcrumbs.map { scrubBreadcrumb(it) }.toMutableList()
    // This never returns null, so this hook never drops an event.
    return event
}
