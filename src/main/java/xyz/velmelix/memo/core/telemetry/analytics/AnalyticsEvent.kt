/*
 * Defines the closed set of analytics events, each a fixed name plus a map of string properties.
 * Properties are built from the event's fields on every read. Counts, durations and ratios go
 * through AnalyticsBuckets rather than being sent raw, and kind and source fields are sent by
 * their id. Events with no fields are data objects and inherit the empty map.
 */
package xyz.velmelix.memo.core.telemetry.analytics

/** Product analytics events. */
public sealed interface AnalyticsEvent {
    public val name: String
    /**
     * This is the default for field-less events, and subclasses override it with a getter, so each
     * read builds a new map.
     */
    public val properties: Map<String, String> get() = emptyMap()

    public data object AppOpen : AnalyticsEvent {
        override val name: String = "app_open"
    }

    public data class SessionFinish(
        val kind: SessionKind,
        val cards: Int,
        val durationMillis: Long,
        val correctRatio: Double?,
    ) : AnalyticsEvent {
        override val name: String = "session_finish"
        override val properties: Map<String, String>
            get() = buildMap {
                put("mode", kind.id)
                put("cards", AnalyticsBuckets.cards(cards))
                put("duration", AnalyticsBuckets.duration(durationMillis))
                // The correct key is omitted when correctRatio is null, so this map holds three or
                // four entries.
                correctRatio?.let { put("correct", AnalyticsBuckets.correct(it)) }
            }
    }

    public data class ItemsAdded(
        val source: AddSource,
        val count: Int,
    ) : AnalyticsEvent {
        override val name: String = "items_added"
        override val properties: Map<String, String>
            get() = mapOf(
                "source" to source.id,
                "size" to AnalyticsBuckets.size(count),
            )
    }

    public data class ReminderToggled(val on: Boolean) : AnalyticsEvent {
        override val name: String = "reminder_toggled"
        override val properties: Map<String, String>
            get() = mapOf("state" to if (on) "on" else "off")
    }

    public data object ReminderOpened : AnalyticsEvent {
        override val name: String = "reminder_opened"
    }

    public data object ReturnModeShown : AnalyticsEvent {
        override val name: String = "return_mode_shown"
    }

    public data object SyncEnabled : AnalyticsEvent {
        override val name: String = "sync_enabled"
    }

    public data class UpdatePromptShown(val kind: UpdatePromptKind) : AnalyticsEvent {
        override val name: String = "update_prompt_shown"
        override val properties: Map<String, String> get() = mapOf("kind" to kind.id)
    }

    public data class UpdateClicked(val kind: UpdatePromptKind) : AnalyticsEvent {
        override val name: String = "update_clicked"
        override val properties: Map<String, String> get() = mapOf("kind" to kind.id)
    }

    public data object SyncBlockedOldVersion : AnalyticsEvent {
        override val name: String = "sync_blocked_old_version"
    }
}
