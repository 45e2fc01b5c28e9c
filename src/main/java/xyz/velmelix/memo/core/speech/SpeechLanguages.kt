package xyz.velmelix.memo.core.speech

import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.speech_lang_cs
import xyz.velmelix.memo.resources.speech_lang_de
import xyz.velmelix.memo.resources.speech_lang_el
import xyz.velmelix.memo.resources.speech_lang_en_gb
import xyz.velmelix.memo.resources.speech_lang_en_us
import xyz.velmelix.memo.resources.speech_lang_es
import xyz.velmelix.memo.resources.speech_lang_fr
import xyz.velmelix.memo.resources.speech_lang_it
import xyz.velmelix.memo.resources.speech_lang_pl
import xyz.velmelix.memo.resources.speech_lang_sk
import xyz.velmelix.memo.resources.speech_lang_uk

/** The languages the app offers for reading aloud. */
val SpeechLanguages: List<SpeechLanguage> = listOf(
    SpeechLanguage("sk-SK", Res.string.speech_lang_sk),
    SpeechLanguage("cs-CZ", Res.string.speech_lang_cs),
    SpeechLanguage("pl-PL", Res.string.speech_lang_pl),
    SpeechLanguage("uk-UA", Res.string.speech_lang_uk),
    // Two English presets; picking the language tag picks the accent.
    SpeechLanguage("en-US", Res.string.speech_lang_en_us),
    SpeechLanguage("en-GB", Res.string.speech_lang_en_gb),
    SpeechLanguage("de-DE", Res.string.speech_lang_de),
    SpeechLanguage("fr-FR", Res.string.speech_lang_fr),
    SpeechLanguage("es-ES", Res.string.speech_lang_es),
    SpeechLanguage("it-IT", Res.string.speech_lang_it),
    SpeechLanguage("el-GR", Res.string.speech_lang_el),
)

/** The [SpeechLanguage] whose tag matches [tag], or null. */
fun speechLanguageOf(tag: String?): SpeechLanguage? =
    tag?.let { t -> SpeechLanguages.firstOrNull { it.tag.equals(t, ignoreCase = true) } }
