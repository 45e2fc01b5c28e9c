/*
 * Bundles the voice settings for the free-text exercises and decides from them whether speech
 * buttons show: a non-null language tag turns voices on, and the hidden-mode set then filters by
 * training mode.
 */
package xyz.velmelix.memo.core.speech.ui

import xyz.velmelix.memo.training.learning.TrainingMode
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.speech.LocalSpeaker
import xyz.velmelix.memo.core.speech.speechLanguageOf
import xyz.velmelix.memo.core.speech.SpeechLanguages
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.speech_language_cancel
import xyz.velmelix.memo.resources.speech_language_confirm
import xyz.velmelix.memo.resources.speech_language_hint
import xyz.velmelix.memo.resources.speech_language_none
import xyz.velmelix.memo.resources.speech_language_title
import xyz.velmelix.memo.resources.speech_no_voice
import xyz.velmelix.memo.resources.speech_speak
import xyz.velmelix.memo.resources.speech_voice_install
import xyz.velmelix.memo.resources.speech_voice_missing
import xyz.velmelix.memo.resources.speech_voice_ok

/**
 * What the free-text exercises need to render in-line voices.
 *
 *  - [languageTag] is the voice language, or `null` when no voice is usable — which is
 *    exactly when the buttons must not appear at all.
 *  - [rate] is the speech rate handed to the voice.
 *  - [hiddenButtons] lists the modes in which the buttons stay hidden.
 */
data class SpeechUi(
  val languageTag: String? = null,
  val rate: Double = 1.0,
  val autoSpeak: Boolean = false,
  val hiddenButtons: Set<TrainingMode> = emptySet(),
) {
  /**
   * Computed on every read, so copying with a null tag turns off every button.
   */
  val enabled: Boolean
    get() = languageTag != null

  /** A button renders only when there is a voice and this mode does not hide it. */
  fun buttonsIn(mode: TrainingMode): Boolean = enabled && mode !in hiddenButtons
}

/*
 * Compose UI for reading text aloud and choosing a speech language, all driven by the speaker
 * provided through LocalSpeaker. speechLanguageLabel turns a stored tag into display text, and the
 * dialog's rows use it for their names. SpeakButton hands text, tag and rate to the speaker.
 * SetLanguageDialog lists the catalogued languages plus the current selection and reports each tap
 * through onSelect, so the caller holds the choice and applies it on onConfirm. Voice availability
 * is asked of the speaker on every composition, so enabled states and status labels follow
 * whatever it reports at that time.
 */
/** The localised name of a speech language [tag], or the tag itself when unknown, or null when unset. */
@Composable
fun speechLanguageLabel(tag: String?): String? {
    // Null stays null so each caller picks its own "none" wording, as the dialog does with its
    // elvis fallback.
    if (tag == null) return null
    val language = speechLanguageOf(tag)
    // An uncatalogued tag is shown raw instead of being hidden, so an unfamiliar stored value
    // stays visible.
    return if (language != null) stringResource(language.label) else tag
}

/**
 * A speaker button that reads [text] in [languageTag] aloud at [rate], then calls [onSpoken]. Renders nothing when
 * no language is set or there is nothing to read. Disabled, and described as having no voice, when the speaker has
 * no voice for the language.
 */
@Composable
fun SpeakButton(
    text: String,
    languageTag: String?,
    rate: Double,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
    onSpoken: () -> Unit = {},
    label: String? = null,
) {
    // Returning early emits nothing, so the caller's layout gets no empty icon slot.
    if (languageTag == null || text.isBlank()) return
    val speaker = LocalSpeaker.current
    // Read during composition, so enabled state and description reflect availability as of the
    // latest recomposition rather than the moment of the tap.
    val available = speaker.isAvailable(languageTag)
    // Color.Unspecified is the default, so a caller passing no tint keeps the theme's standard
    // icon button colours.
    val colors = if (tint != Color.Unspecified) {
        IconButtonDefaults.iconButtonColors(
            contentColor = tint,
        )
    } else {
        IconButtonDefaults.iconButtonColors()
    }
    // onSpoken runs in the same click, right after the speak call returns, and it never runs while
    // the button is disabled.
    IconButton(
        onClick = {
            speaker.speak(text, languageTag, rate)
            onSpoken()
        },
        enabled = available,
        modifier = modifier,
        colors = colors,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.VolumeUp,
            contentDescription = when {
                // The no-voice description takes priority over a caller's label, so accessibility
                // services say why the button is disabled.
                !available -> stringResource(Res.string.speech_no_voice)
                label == null -> stringResource(Res.string.speech_speak)
                else -> label
            },
        )
    }
}

/**
 * A dialog to pick a speech language, or none (null).
 *
 * A language with no voice on this device is still selectable. When the selected language needs a voice pack and
 * the speaker can install voices, an install button is offered next to it.
 */
@Composable
fun SetLanguageDialog(
    selected: String?,
    onSelect: (String?) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val speaker = LocalSpeaker.current
    // Row order is "none" first, then catalogue order, then an uncatalogued stored tag at the end.
    val languages = buildList {
        add(null)
        SpeechLanguages.forEach { add(it.tag) }
        // Keep a stored tag listed (and so selectable) even when it is not one we catalogue.
        if (selected != null && speechLanguageOf(selected) == null) add(selected)
    }
    // Confirm and dismiss pass no value, so the selection reaches the caller only through earlier
    // onSelect calls. Tapping outside the dialog behaves like cancel. The list is capped in height
    // and scrolls.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onConfirm) { Text(stringResource(Res.string.speech_language_confirm)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.speech_language_cancel)) } },
        title = { Text(stringResource(Res.string.speech_language_title)) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState())
                    .selectableGroup(),
            ) {
                Text(
                    text = stringResource(Res.string.speech_language_hint),
                    modifier = Modifier.padding(bottom = 8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                for (language in languages) {
                    // Comparison ignores case, so a stored "EN-us" selects an "en-US" row. Two
                    // nulls compare equal, so the "none" row is selected when nothing is set.
                    val isSelected = (language?.lowercase() == selected?.lowercase())
                    // The whole row is the click target. Together with selectableGroup on the
                    // column and Role.RadioButton, this exposes the rows as one radio group.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = isSelected,
                                onClick = { onSelect(language) },
                                role = Role.RadioButton,
                            )
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A null onClick keeps the radio from handling taps itself, which would
                        // otherwise duplicate the row's selectable handler.
                        RadioButton(selected = isSelected, onClick = null)
                        Column(Modifier.weight(1f)) {
                            // Only the null row falls back to the "none" string, because
                            // speechLanguageLabel returns a label for every non-null tag.
                            Text(speechLanguageLabel(language) ?: stringResource(Res.string.speech_language_none))
                            if (language != null) {
                                // Voice status is shown for every real language, including an
                                // uncatalogued stored tag, and is queried separately for each row.
                                val hasVoice = speaker.isAvailable(language)
                                Text(
                                    text = stringResource(
                                        if (hasVoice) Res.string.speech_voice_ok
                                        else Res.string.speech_voice_missing,
                                    ),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (hasVoice) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        // Install button for the selected language when its voice needs installing.
                        if (language != null && isSelected && speaker.canInstallVoices && speaker.needsInstall(language)) {
                            // Only the selected row can show this button. installVoices is called
                            // without a language argument.
                            TextButton(onClick = speaker::installVoices) {
                                Text(stringResource(Res.string.speech_voice_install))
                            }
                        }
                    }
                }
            }
        },
    )
}
