/*
 * Builds the speech-engine part of a settings form in Compose. SpeechEngineSettings reads the
 * neural speech object from a composition local and shows a segmented choice between engines. Each
 * choice reaches the caller only through onFormChange, as a copied LearningSettingsForm. Below it,
 * NeuralModelPanel maps the model's state to download, progress, retry or delete controls.
 * NeuralVoicePicker appears only while the neural engine is chosen and its model is ready. A voice
 * pick updates the form and is also set on the neural object before a sample is spoken, so the
 * sample uses the new voice.
 */
package xyz.velmelix.memo.feature.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.speech.LocalNeuralSpeech
import xyz.velmelix.memo.core.speech.NEURAL_MODEL_SIZE_MB
import xyz.velmelix.memo.core.speech.NeuralModelState
import xyz.velmelix.memo.core.speech.NeuralSpeech
import xyz.velmelix.memo.core.ui.components.KnotProgressIndicator
import xyz.velmelix.memo.feature.settings.presentation.LearningSettingsForm
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.settings_neural_downloading
import xyz.velmelix.memo.resources.settings_neural_failed
import xyz.velmelix.memo.resources.settings_neural_not_downloaded
import xyz.velmelix.memo.resources.settings_neural_ready
import xyz.velmelix.memo.resources.settings_neural_voice
import xyz.velmelix.memo.resources.settings_neural_voice_female
import xyz.velmelix.memo.resources.settings_neural_voice_female_n
import xyz.velmelix.memo.resources.settings_neural_voice_male
import xyz.velmelix.memo.resources.settings_neural_voice_male_n
import xyz.velmelix.memo.resources.settings_neural_voice_sample
import xyz.velmelix.memo.resources.settings_neural_voice_sample_lang
import xyz.velmelix.memo.resources.settings_speech_engine
import xyz.velmelix.memo.resources.settings_speech_engine_hint
import xyz.velmelix.memo.resources.settings_speech_engine_neural
import xyz.velmelix.memo.resources.settings_speech_engine_system
import xyz.velmelix.memo.training.learning.NeuralVoice
import xyz.velmelix.memo.training.learning.SpeechEngine

/**
 * Bytes per megabyte, 1,048,576. It is a Long so that dividing the Long byte counts by it never
 * narrows them before the explicit toInt.
 */
private const val MB = 1024 * 1024L

/**
 * The speech engine choice plus - for the neural engine - its model
 * lifecycle and voice pick. Renders nothing when no neural speech is
 * provided.
 */
@Composable
fun SpeechEngineSettings(
    form: LearningSettingsForm,
    onFormChange: (LearningSettingsForm) -> Unit,
    maxWidth: Dp,
) {
    // Null where there is no model to manage - the whole section vanishes.
    val neural = LocalNeuralSpeech.current ?: return

    // One column of its own, so the caller's spacing does not add to the gaps below.
    Column {
        Text(
            text = stringResource(Res.string.settings_speech_engine),
            style = MaterialTheme.typography.labelLarge,
        )
        Spacer(Modifier.height(4.dp))
        // widthIn before fillMaxWidth makes the row take all available width, but never more than
        // maxWidth.
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.widthIn(max = maxWidth).fillMaxWidth(),
        ) {
            // Buttons follow the declaration order of SpeechEngine.entries. itemShape(index, size)
            // gives only the first and last buttons their outer rounded corners. The form is updated
            // before any download starts. A download starts on its own only from NotDownloaded, so a
            // Failed model is not retried here; the panel's button does that.
            SpeechEngine.entries.forEachIndexed { index, engine ->
                SegmentedButton(
                    selected = engine == form.speechEngine,
                    onClick = {
                        onFormChange(form.copy(speechEngine = engine))
                        if (engine == SpeechEngine.NEURAL && neural.model == NeuralModelState.NotDownloaded) {
                            neural.download()
                        }
                    },
                    shape = SegmentedButtonDefaults.itemShape(index, SpeechEngine.entries.size),
                ) {
                    Text(stringResource(engine.labelRes), maxLines = 1)
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // The hint is always shown, whichever engine is selected.
        SmallHint(Res.string.settings_speech_engine_hint, maxWidth)

        // The panel stays visible whenever a model exists or is in progress, even with the system
        // engine chosen. This lets the user cancel a download or delete a model they no longer use.
        // With the system engine chosen and no model, nothing is shown.
        if (form.speechEngine == SpeechEngine.NEURAL || neural.model != NeuralModelState.NotDownloaded) {
            Spacer(Modifier.height(8.dp))
            NeuralModelPanel(neural, maxWidth)
        }

        // The voice is only worth showing once the engine is in use and usable.
        if (form.speechEngine == SpeechEngine.NEURAL && neural.model == NeuralModelState.Ready) {
            Spacer(Modifier.height(12.dp))
            // The voice is written both to the form and directly to the neural object. The speech
            // engine therefore changes at once, without waiting for the form to be saved.
            NeuralVoicePicker(
                selected = form.speechVoice,
                onSelect = {
                    onFormChange(form.copy(speechVoice = it))
                    // Applies live to the speech engine.
                    neural.voice = it
                },
                neural = neural,
                maxWidth = maxWidth,
            )
        }
        // Trailing gap that separates this section from whatever the caller places next.
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun NeuralModelPanel(neural: NeuralSpeech, maxWidth: Dp) {
    // Local flag that decides whether the delete dialog shows. A recomposition keeps it, but it is
    // lost when the panel leaves composition.
    var confirmDelete by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.widthIn(max = maxWidth).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Binding the state to a local lets the Downloading and Failed branches read their own
        // fields through smart casts.
        when (val model = neural.model) {
            NeuralModelState.NotDownloaded -> {
                SmallHint(Res.string.settings_neural_not_downloaded, maxWidth)
                Button(onClick = neural::download) { Text(SpeechEngineTexts.button_download) }
            }

            is NeuralModelState.Downloading -> Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When the total size is known, the indicator shows determinate progress from
                // model.fraction, read inside a lambda. When totalBytes is zero or negative, an
                // indeterminate indicator is shown.
                if (model.totalBytes > 0) {
                    KnotProgressIndicator(progress = { model.fraction }, modifier = Modifier.size(32.dp))
                } else {
                    KnotProgressIndicator(modifier = Modifier.size(32.dp))
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    text = stringResource(
                        Res.string.settings_neural_downloading,
                        (model.downloadedBytes / MB).toInt(),
                        if (model.totalBytes > 0) (model.totalBytes / MB).toInt() else NEURAL_MODEL_SIZE_MB,
                    ),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Cancelling goes through the neural object; the panel then redraws from whatever
                // state the model reports.
                TextButton(onClick = neural::cancelDownload) { Text(SpeechEngineTexts.button_cancel) }
            }

            NeuralModelState.Ready -> Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(Res.string.settings_neural_ready),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Delete does not remove anything yet; it only opens the confirmation dialog
                // below.
                TextButton(onClick = { confirmDelete = true }) { Text(SpeechEngineTexts.button_delete) }
            }

            is NeuralModelState.Failed -> {
                Text(
                    text = stringResource(Res.string.settings_neural_failed),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The failure detail appears only when it is non-null and not blank, and it is
                // capped at three lines.
                model.message?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 3,
                    )
                }
                // Retry uses the same download call as the first attempt.
                Button(onClick = neural::download) { Text(SpeechEngineTexts.button_download) }
            }
        }
    }

    // The dialog sits outside the Column and is driven only by confirmDelete. Dismissing it by
    // tapping outside or pressing cancel just clears the flag. Confirming clears the flag first,
    // then deletes the model.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        neural.deleteModel()
                    },
                ) { Text(SpeechEngineTexts.button_delete) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(SpeechEngineTexts.button_cancel) }
            },
            title = { Text(SpeechEngineTexts.modal_delete_neural_model_title) },
            text = { Text(SpeechEngineTexts.modal_delete_neural_model_body) },
        )
    }
}

@Composable
private fun NeuralVoicePicker(
    selected: NeuralVoice,
    onSelect: (NeuralVoice) -> Unit,
    neural: NeuralSpeech,
    maxWidth: Dp,
) {
    // Picking a voice plays a short sample through it.
    val sample = stringResource(Res.string.settings_neural_voice_sample)
    val sampleLanguage = stringResource(Res.string.settings_neural_voice_sample_lang)
    // The lambda is kept across recompositions and rebuilt only when the neural object or a
    // localized string changes. The menu items and the speaker button share this one lambda.
    val play: () -> Unit = remember(neural, sample, sampleLanguage) {
        { neural.speak(sample, sampleLanguage) }
    }

    var open by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier.widthIn(max = maxWidth).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dropdown shares this Box with the field, so the menu opens anchored to the field
        // rather than to the whole row.
        Box(Modifier.weight(1f)) {
            // Tapping anywhere on the field opens the menu; there is no separate toggle.
            Surface(
                onClick = { open = true },
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {
                Row(
                    modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(
                            text = stringResource(Res.string.settings_neural_voice),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(
                            text = selected.label(),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                    Icon(imageVector = Icons.Rounded.ArrowDropDown, contentDescription = null)
                }
            }

            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Two passes, female first and then male. Each pass adds a header and the voices
                // whose isFemale matches, in entry order.
                for (female in listOf(true, false)) {
                    Text(
                        text = stringResource(
                            if (female) Res.string.settings_neural_voice_female
                            else Res.string.settings_neural_voice_male,
                        ),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // A click closes the menu, then calls onSelect, then plays the sample. This
                    // order matters because the caller's onSelect sets the neural voice, so the
                    // sample is spoken in the chosen voice. Only the currently selected voice
                    // shows a trailing check icon.
                    NeuralVoice.entries.filter { it.isFemale == female }.forEach { voice ->
                        DropdownMenuItem(
                            text = { Text(voice.label()) },
                            onClick = {
                                open = false
                                onSelect(voice)
                                play()
                            },
                            trailingIcon = if (voice == selected) {
                                { Icon(imageVector = SpeechEngineTexts.action_check, contentDescription = null) }
                            } else null,
                        )
                    }
                }
            }
        }

        // Replays the sample in the current voice without changing the selection.
        FilledTonalIconButton(
            onClick = play,
            modifier = Modifier.size(52.dp),
        ) {
            Icon(imageVector = SpeechEngineTexts.action_volume, contentDescription = null)
        }
    }
}

/**
 * Labels a voice by its sex and number.
 */
@Composable
private fun NeuralVoice.label(): String = stringResource(
    if (isFemale) Res.string.settings_neural_voice_female_n
    else Res.string.settings_neural_voice_male_n,
    number,
)

/**
 * One style for all helper text: muted colour, small body type, width capped at maxWidth.
 */
@Composable
private fun SmallHint(text: StringResource, maxWidth: Dp) {
    Text(
        text = stringResource(text),
        modifier = Modifier.widthIn(max = maxWidth),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The when has no else, so adding a SpeechEngine entry will not compile until it gets a label
 * here.
 */
private val SpeechEngine.labelRes: StringResource
    get() = when (this) {
        SpeechEngine.SYSTEM -> Res.string.settings_speech_engine_system
        SpeechEngine.NEURAL -> Res.string.settings_speech_engine_neural
    }
