/*
 * Texts and small pieces the settings share with the rest of the shell: the label of each learning
 * pace, the sentence that words a pace advice, and the button that opens a legal page in the
 * browser for the app's language.
 */
package xyz.velmelix.memo.feature.settings

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.intl.Locale
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.locale.AppLanguage
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.pace_advice_going_easy
import xyz.velmelix.memo.resources.pace_advice_low_accuracy
import xyz.velmelix.memo.resources.pace_advice_pile_up
import xyz.velmelix.memo.resources.settings_pace_easy
import xyz.velmelix.memo.resources.settings_pace_incredible
import xyz.velmelix.memo.resources.settings_pace_intensive
import xyz.velmelix.memo.resources.settings_pace_normal
import xyz.velmelix.memo.training.learning.LearningPace
import xyz.velmelix.memo.training.learning.pacing.PaceAdvice
import xyz.velmelix.memo.training.learning.pacing.PaceReason

/** The name of the pace, as the settings and the pace notices show it. */
val LearningPace.labelRes: StringResource
    get() = when (this) {
        LearningPace.EASY -> Res.string.settings_pace_easy
        LearningPace.NORMAL -> Res.string.settings_pace_normal
        LearningPace.INTENSIVE -> Res.string.settings_pace_intensive
        LearningPace.INCREDIBLE -> Res.string.settings_pace_incredible
    }

/** Why the pace advice came up, and the pace it suggests. */
@Composable
fun paceAdviceText(advice: PaceAdvice): String = stringResource(
    when (advice.reason) {
        PaceReason.REVIEWS_PILE_UP -> Res.string.pace_advice_pile_up
        PaceReason.LOW_ACCURACY -> Res.string.pace_advice_low_accuracy
        PaceReason.GOING_EASY -> Res.string.pace_advice_going_easy
    },
    stringResource(advice.suggested.labelRes),
)

/**
 * Opens [url] for the app's language, or for the system's language when the app follows the
 * system.
 */
@Composable
fun LegalLinkButton(
    uriHandler: UriHandler,
    language: AppLanguage,
    label: String,
    url: (String?) -> String,
    modifier: Modifier = Modifier,
) {
    OutlinedButton(
        onClick = { uriHandler.openUri(url(language.tag ?: Locale.current.language)) },
        modifier = modifier,
    ) { Text(label) }
}
