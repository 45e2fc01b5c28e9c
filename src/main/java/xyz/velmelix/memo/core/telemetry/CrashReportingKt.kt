/*
 * Exposes the crash-reporting boot as a top-level function for app startup to call.
 */
@file:JvmName("CrashReportingKt")

package xyz.velmelix.memo.core.telemetry

/**
 * Boot crash reporting once, from app startup.
 *
 * Delegates to [CrashReporting.startDefault], which is safe to call unconditionally: with no DSN
 * or with the user's consent switched off it stays inert.
 */
fun startCrashReporting() {
  CrashReporting.startDefault()
}
