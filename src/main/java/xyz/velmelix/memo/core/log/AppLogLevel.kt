/*
 * Severity levels for AppLog; only DEBUG is kept out of breadcrumbs.
 */
package xyz.velmelix.memo.core.log

enum class AppLogLevel { DEBUG, INFO, WARN }
