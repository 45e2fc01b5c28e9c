/*
 * Holds a reminder's notification texts and picks its title by time.
 */
package xyz.velmelix.memo.core.reminders

data class ReminderTexts(
    val title: String,
    val body: String,
    val channelName: String,
    /**
     * Alternativer Titel ab [returnFromMillis]; fehlt eines von beiden, bleibt [title].
     */
    val returnTitle: String? = null,
    val returnFromMillis: Long? = null,
) {
    fun titleAt(millis: Long): String =
        if (returnTitle != null && returnFromMillis != null && millis >= returnFromMillis) {
            returnTitle
        } else {
            title
        }
}
