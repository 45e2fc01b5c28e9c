/*
 * Registers Compose tooling previews of the training screen in four states (question, correct
 * answer, wrong answer and summary). Each state is shown once in the default mode and once in
 * night mode. Every preview only forwards a prepared state object to TrainingPreviewContent.
 */
package xyz.velmelix.memo.feature.pick.ui

import android.content.res.Configuration.UI_MODE_NIGHT_YES
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import xyz.velmelix.memo.feature.training.TrainingPreviewContent

/**
 * Default-mode previews set no uiMode and pass false as the second argument.
 */
@Preview(showBackground = true, name = "Вопрос")
@Composable
private fun questionPreview() = TrainingPreviewContent(questionState, false)

@Preview(showBackground = true, name = "Верный ответ")
@Composable
private fun correctPreview() = TrainingPreviewContent(correctState, false)

@Preview(showBackground = true, name = "Неверный ответ")
@Composable
private fun wrongPreview() = TrainingPreviewContent(wrongState, false)

@Preview(showBackground = true, name = "Итог")
@Composable
private fun summaryPreview() = TrainingPreviewContent(summaryState, false)

/**
 * Night previews set UI_MODE_NIGHT_YES and pass true, so the flag matches the preview
 * configuration; keep the two in step when editing.
 */
@Preview(showBackground = true, name = "Вопрос · темная", uiMode = UI_MODE_NIGHT_YES)
@Composable
private fun questionPreviewAlt() = TrainingPreviewContent(questionState, true)

@Preview(showBackground = true, name = "Верный ответ · темная", uiMode = UI_MODE_NIGHT_YES)
@Composable
private fun correctPreviewAlt() = TrainingPreviewContent(correctState, true)

@Preview(showBackground = true, name = "Неверный ответ · темная", uiMode = UI_MODE_NIGHT_YES)
@Composable
private fun wrongPreviewAlt() = TrainingPreviewContent(wrongState, true)

/**
 * Reuses summaryState, the same object as the default-mode summary preview, so both modes render
 * identical data.
 */
@Preview(showBackground = true, name = "Итог · темная", uiMode = UI_MODE_NIGHT_YES)
@Composable
private fun summaryPreviewAlt() = TrainingPreviewContent(summaryState, true)
