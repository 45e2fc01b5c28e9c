/*
 * Builds the account model with its clock, language lookup, sync-change counter and auto-sync gate
 * all wired to the shared AppState, and can time the build for the startup log.
 */
package xyz.velmelix.memo

import androidx.compose.ui.text.intl.Locale
import kotlin.time.TimeSource
import xyz.velmelix.memo.core.log.AppLog
import xyz.velmelix.memo.feature.account.createAccountModel
import xyz.velmelix.memo.feature.account.presentation.AccountModel

/**
 * Creates the account model (which initializes the keystore). When logging is enabled, the
 * creation time is measured and logged; otherwise timing is skipped.
 */
internal fun loadAccountModel(state: AppState): AccountModel? {
    val tag = STARTUP
    val label = "account (keystore, background)"
    // Both branches pass identical arguments, so any change to one call must be copied to the
    // other.
    if (!AppLog.enabled) {
        // The lambdas read state at each call: language falls back to the locale's language when
        // the tag is null, and auto-sync is allowed unless updates block it.
        return createAccountModel(
            clock = state.clock::nowMillis,
            language = { state.appLanguage.tag ?: Locale.current.language },
            onDataChanged = { state.syncedDataRevision += 1 },
            syncAllowed = { !state.updates.blocksSync },
            onSyncPaused = state.updates::syncPaused,
        )
    }
    // A monotonic mark is unaffected by wall-clock changes, so the logged duration cannot go
    // negative.
    val mark = TimeSource.Monotonic.markNow()
    val model = createAccountModel(
        clock = state.clock::nowMillis,
        language = { state.appLanguage.tag ?: Locale.current.language },
        onDataChanged = { state.syncedDataRevision += 1 },
        syncAllowed = { !state.updates.blocksSync },
        onSyncPaused = state.updates::syncPaused,
    )
    AppLog.d(tag, "$label: ${mark.elapsedNow().inWholeMilliseconds} ms")
    return model
}
