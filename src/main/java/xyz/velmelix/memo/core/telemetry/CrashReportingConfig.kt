package xyz.velmelix.memo.core.telemetry

/**
 * Static crash-reporting configuration. [dsn] blank means "this build has no reporting endpoint";
 * [CrashReporting] then stays inert.
 *
 * @property release `name@version` for the running build, or null when none is known.
 */
data class CrashReportingConfig(
  val dsn: String,
  val environment: String,
  val release: String?,
)
