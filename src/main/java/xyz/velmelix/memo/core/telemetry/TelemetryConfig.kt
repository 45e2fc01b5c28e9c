package xyz.velmelix.memo.core.telemetry

/** Sentry ingest endpoint. */
const val SENTRY_DSN = "https://publickey@o0.ingest.sentry.example/0"

/** Sentry `environment` tag for a packaged (release) build. */
const val ENVIRONMENT_PRODUCTION = "production"

/** Sentry `environment` tag for an unpackaged dev/test run. */
const val ENVIRONMENT_DEBUG = "debug"
