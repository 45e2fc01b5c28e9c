/*
 * Declares the top-level string constant STARTUP in the app package.
 */
package xyz.velmelix.memo

const val STARTUP = "Startup"
