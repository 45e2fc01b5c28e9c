/*
 * Builds public site links, choosing a language-prefixed privacy page only for languages the site
 * serves.
 */
package xyz.velmelix.memo.core.links

import java.util.Locale

/** Public site origin. */
const val SITE_URL: String = "https://site.example"

private val SITE_LANGUAGES = setOf("es", "uk", "sk", "pl")

/**
 * Public privacy policy for the given language tag, using the site's locale
 * prefix when the site has one for that language, otherwise the default page.
 */
fun privacyPolicyUrl(languageTag: String?): String {
    // Takes the part before '-' or '_', so "uk-UA" gives "uk"; null stays null and gets the
    // default page.
    val lang = languageTag?.substringBefore('-')?.substringBefore('_')?.lowercase(Locale.ROOT)
    return if (lang in SITE_LANGUAGES) "$SITE_URL/$lang/privacy/"
    else "$SITE_URL/privacy/"
}

/** Public terms of service, with the same language choice as [privacyPolicyUrl]. */
fun termsOfServiceUrl(languageTag: String?): String {
    val lang = languageTag?.substringBefore('-')?.substringBefore('_')?.lowercase(Locale.ROOT)
    return if (lang in SITE_LANGUAGES) "$SITE_URL/$lang/terms/"
    else "$SITE_URL/terms/"
}
