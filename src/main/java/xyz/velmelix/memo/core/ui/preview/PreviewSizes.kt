/*
 * Width and height constants for phone-sized and desktop-sized previews, kept in one place.
 */
package xyz.velmelix.memo.core.ui.preview

object PreviewSizes {
    const val PHONE_WIDTH = 390
    const val PHONE_HEIGHT = 844

    const val DESKTOP_WIDTH = 1440
    const val DESKTOP_HEIGHT = 960
}
