/*
 * Silently drops every report and breadcrumb, so callers can always report without checking
 * consent.
 */
package xyz.velmelix.memo.core.telemetry

/** Reporter used whenever no backend is running — consent off or no DSN. */
object NoOpCrashReporter : CrashReporter {
  override fun report(error: Throwable, where: String) = Unit
  override fun breadcrumb(category: String, message: String) = Unit
}
