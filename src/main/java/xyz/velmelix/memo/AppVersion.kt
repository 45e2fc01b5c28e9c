/*
 * Version name and build number kept as compile-time constants.
 */
package xyz.velmelix.memo

/**
 * The app's version name and build number.
 */
internal object AppVersion {
    const val NAME: String = "1.0.0"
    const val BUILD: Int = 10000
}
