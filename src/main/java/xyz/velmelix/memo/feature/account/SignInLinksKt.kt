/*
 * Pulls the t token out of a whole sign-in URL after trimming surrounding whitespace.
 */
@file:JvmName("SignInLinksKt")

package xyz.velmelix.memo.feature.account

import kotlin.text.Regex

/**
 * A sign-in link: `https://<host>[:port]/login?...t=<token>`, optionally followed by more query
 * parameters or a fragment. Group 1 captures the token.
 */
private val SIGN_IN_LINK = Regex("""https://[A-Za-z0-9.-]+(?::\d+)?/login\?(?:[^#]*&)?t=([A-Za-z0-9_-]+)(?:[&#].*)?""")

/**
 * Any text outside the pattern, such as a different path, makes the result null.
 */
fun signInToken(url: String): String? = SIGN_IN_LINK.matchEntire(url.trim())?.groupValues?.get(1)?.takeIf { it.isNotEmpty() }
