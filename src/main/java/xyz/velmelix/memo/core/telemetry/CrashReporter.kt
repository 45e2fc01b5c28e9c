package xyz.velmelix.memo.core.telemetry

/**
 * A place crashes and breadcrumbs are sent.
 */
interface CrashReporter {
  /** Record a non-fatal, caught throwable. [where] names the operation. */
  fun report(error: Throwable, where: String)

  /** Add a breadcrumb (screen visited, action taken) for context on a crash. */
  fun breadcrumb(category: String, message: String)
}
