package xyz.velmelix.memo.core.telemetry

/** Packaged version string when jpackage produced the distributable, else null. */
private val packagedVersion: String? = System.getProperty("jpackage.app-version")

/**
 * A packaged build reads as production; a `run`/dev build reads as debug, so the two are filtered
 * apart in Sentry.
 */
fun telemetryEnvironment(): String =
  if (packagedVersion != null) ENVIRONMENT_PRODUCTION else ENVIRONMENT_DEBUG

/** `name@version` for Sentry release grouping; the version is "dev" on an unpackaged run. */
fun telemetryRelease(): String? = "aprenzo-desktop@" + (packagedVersion ?: "dev")
