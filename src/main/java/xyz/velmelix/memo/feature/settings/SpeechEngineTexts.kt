/*
 * The texts and icons of the speech-engine settings (SpeechEngineSettings.kt): texts from the
 * string resources in the current app language, icons from the material icons.
 */
package xyz.velmelix.memo.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.action_cancel
import xyz.velmelix.memo.resources.action_delete
import xyz.velmelix.memo.resources.button_download
import xyz.velmelix.memo.resources.modal_delete_neural_model_body
import xyz.velmelix.memo.resources.modal_delete_neural_model_title

/**
 * The string getters are composable and resolve their resource on each read, so the text follows
 * the current app language. The icon getters are plain and return material icons.
 */
internal object SpeechEngineTexts {
    val button_download: String
        @Composable get() = stringResource(Res.string.button_download)
    val button_cancel: String
        @Composable get() = stringResource(Res.string.action_cancel)
    val button_delete: String
        @Composable get() = stringResource(Res.string.action_delete)
    val modal_delete_neural_model_title: String
        @Composable get() = stringResource(Res.string.modal_delete_neural_model_title)
    val modal_delete_neural_model_body: String
        @Composable get() = stringResource(Res.string.modal_delete_neural_model_body)

    /**
     * Not composable, unlike the texts above, so these can be read outside a composition.
     */
    val action_check: ImageVector get() = Icons.Rounded.Check
    val action_volume: ImageVector get() = Icons.AutoMirrored.Rounded.VolumeUp
}
