/*
 * Defines the closed set of notices the app can show, each with a key for deduplication and a
 * count of items it covers. Inbox and caught-up notices are per set, so their keys embed the set
 * id. Pace and update notices have fixed keys and a count of one.
 */
package xyz.velmelix.memo.feature.notices.presentation

import androidx.compose.runtime.Immutable
import xyz.velmelix.memo.feature.update.domain.UpdateStatus
import xyz.velmelix.memo.training.learning.pacing.PaceAdvice

/**
 * An app-level informational notice.
 */
@Immutable
sealed interface AppNotice {
    /** A stable dedupe key. */
    val key: String

    /** Items this notice covers. */
    val count: Int

    /**
     * Cards in a set's inbox waiting to be studied, one notice per set.
     */
    data class InboxWaiting(val setId: String, val setTitle: String?, override val count: Int) : AppNotice {
        override val key: String get() = "inbox:$setId"
    }

    /** A pacing suggestion. */
    data class PaceSuggestion(val advice: PaceAdvice) : AppNotice {
        /**
         * Fixed key, so every pace suggestion shares one key whatever advice it carries.
         */
        override val key: String get() = "pace"
        override val count: Int get() = 1
    }

    /** An update-check result worth showing. */
    data class Update(val status: UpdateStatus) : AppNotice {
        override val key: String get() = "update"
        override val count: Int get() = 1
    }

    /** A set whose study is caught up. */
    data class CaughtUp(val setId: String, val setTitle: String?) : AppNotice {
        override val key: String get() = "caught_up:$setId"
        override val count: Int get() = 1
    }
}
