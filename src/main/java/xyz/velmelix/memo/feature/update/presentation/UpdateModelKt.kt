@file:JvmName("UpdateModelKt")

package xyz.velmelix.memo.feature.update.presentation

/** Used when the config has no release URL for the current platform. */
const val FALLBACK_UPDATE_URL: String = "https://app.example/#download"
