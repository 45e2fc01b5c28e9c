package xyz.velmelix.memo.core.telemetry

/**
 * The reporting pipeline a [CrashReporting] instance drives: a sink for throwables/breadcrumbs
 * plus the lifecycle the consent toggle needs ([start]/[stop]).
 */
interface CrashReportingBackend : CrashReporter {
  /** Initialize the pipeline for [config]. */
  fun start(config: CrashReportingConfig)

  /** Tear the pipeline down (consent revoked). */
  fun stop()
}
