/*
 * Contract for a platform's display name and device name, implemented here by JVMPlatform.
 */
package xyz.velmelix.memo

interface Platform {
    val name: String
    val deviceName: String
}

/** This machine's platform, for the device name sent at sign-in. */
val platform: Platform = getPlatform()
