package xyz.velmelix.memo.feature.adding.presentation

/** The default translation language tag: Ukrainian for a Ukrainian app language, English otherwise. */
fun defaultTranslationTag(appLanguage: String?): String =
    if (appLanguage?.lowercase()?.startsWith("uk") == true) "uk-UA" else "en-US"
