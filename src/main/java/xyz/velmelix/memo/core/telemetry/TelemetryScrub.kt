/*
 * Strips URL queries, URL fragments and e-mail addresses from strings. text applies both patterns
 * in order, while url just cuts at the first question mark and then at the first hash.
 */
package xyz.velmelix.memo.core.telemetry

/**
 * Pure, platform-agnostic scrubbing so identifying values never leave the machine in a Sentry event.
 *
 * A crash can carry user-derived text or a URL with a token in the query string. This strips
 * URL queries/fragments and e-mail addresses before anything is sent.
 */
internal object TelemetryScrub {

  /**
   * Placeholder that text puts in place of each matched address.
   */
  const val EMAIL = "<email>"

  // `scheme://…` runs up to the first `?` or `#`; keep that part and drop the whole tail.
  private val urlTail = Regex("""(\b[a-zA-Z][a-zA-Z0-9+.-]*://[^\s?#]*)[?#]\S*""")

  /**
   * Needs a dot and at least two letters after the at-sign, so a@b is left unchanged.
   */
  private val email = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")

  /** Scrub identifying fragments (URL query/fragment, emails) out of free text. */
  fun text(value: String): String =
    value
      .replace(urlTail, "$1")
      .replace(email, EMAIL)

  /** The URL without its query or fragment. */
  fun url(value: String): String = value.substringBefore('?').substringBefore('#')
}
