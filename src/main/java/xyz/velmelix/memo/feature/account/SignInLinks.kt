/*
 * A single slot carries a sign-in token from the platform's link handler to the account UI. open
 * fills or overwrites the slot, and take empties it, so a second link that arrives before take
 * replaces the first.
 */
package xyz.velmelix.memo.feature.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.text.Regex

/**
 * Sign-in links opened while the app is already running. The platform layer routes the link into
 * [pending] - a single handoff slot - and the account UI picks the token up from there.
 */
object SignInLinks {
    /**
     * Snapshot state, so Compose observes when a token is set from outside composition.
     */
    var pending: String? by mutableStateOf(null)
        /**
         * Only open and take change the slot.
         */
        private set

    /**
     * Call with the full sign-in URL the platform layer received. Stores just the token, not the
     * whole URL. Returns whether [url] was a sign-in link.
     */
    fun open(url: String): Boolean {
        val token = signInToken(url) ?: return false
        // A URL that is not a sign-in link returns early and leaves any earlier token in place.
        pending = token
        return true
    }

    /**
     * Reads and clears [pending] in one step, so each link is acted on once.
     */
    fun take(): String? = pending.also { pending = null }
}

/*
 * Pulls the t token out of a whole sign-in URL after trimming surrounding whitespace.
 */
/**
 * A sign-in link: `https://<host>[:port]/login?...t=<token>`, optionally followed by more query
 * parameters or a fragment. Group 1 captures the token.
 */
private val SIGN_IN_LINK = Regex("""https://[A-Za-z0-9.-]+(?::\d+)?/login\?(?:[^#]*&)?t=([A-Za-z0-9_-]+)(?:[&#].*)?""")

/**
 * Any text outside the pattern, such as a different path, makes the result null.
 */
fun signInToken(url: String): String? = SIGN_IN_LINK.matchEntire(url.trim())?.groupValues?.get(1)?.takeIf { it.isNotEmpty() }
