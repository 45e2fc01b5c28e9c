/*
 * Maps each TrainingMethod constant to three Compose Multiplatform string resources: a full title,
 * a short title and a description. The three extension properties are independent lookups with no
 * shared state. Callers resolve the returned StringResource themselves, for example through
 * stringResource in a composable. Each when covers every constant without an else branch, so
 * adding a TrainingMethod entry stops compilation until all three maps gain a branch.
 */
package xyz.velmelix.memo.feature.dashboard

import org.jetbrains.compose.resources.StringResource
import xyz.velmelix.memo.feature.dashboard.presentation.TrainingMethod
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.method_build
import xyz.velmelix.memo.resources.method_build_desc
import xyz.velmelix.memo.resources.method_build_short
import xyz.velmelix.memo.resources.method_choice
import xyz.velmelix.memo.resources.method_choice_desc
import xyz.velmelix.memo.resources.method_choice_short
import xyz.velmelix.memo.resources.method_dictation
import xyz.velmelix.memo.resources.method_dictation_desc
import xyz.velmelix.memo.resources.method_dictation_short
import xyz.velmelix.memo.resources.method_fill_gap
import xyz.velmelix.memo.resources.method_fill_gap_desc
import xyz.velmelix.memo.resources.method_fill_gap_short
import xyz.velmelix.memo.resources.method_flashcards
import xyz.velmelix.memo.resources.method_flashcards_desc
import xyz.velmelix.memo.resources.method_flashcards_short
import xyz.velmelix.memo.resources.method_match
import xyz.velmelix.memo.resources.method_match_desc
import xyz.velmelix.memo.resources.method_match_short
import xyz.velmelix.memo.resources.method_writing
import xyz.velmelix.memo.resources.method_writing_desc
import xyz.velmelix.memo.resources.method_writing_short

/**
 * Internal, so only this module reads it; the result is a resource key, not text, and is resolved
 * against the current locale when shown.
 */
internal val TrainingMethod.titleRes: StringResource
    get() = when (this) {
        TrainingMethod.FLASHCARDS -> Res.string.method_flashcards
        TrainingMethod.WRITING -> Res.string.method_writing
        TrainingMethod.MATCH -> Res.string.method_match
        TrainingMethod.CHOICE -> Res.string.method_choice
        TrainingMethod.BUILD_SENTENCE -> Res.string.method_build
        TrainingMethod.DICTATION -> Res.string.method_dictation
        TrainingMethod.FILL_GAP -> Res.string.method_fill_gap
    }

/**
 * Short variant of the same mapping, keyed by the _short suffix; keep its branches in step with
 * titleRes so each method has both forms.
 */
internal val TrainingMethod.shortTitleRes: StringResource
    get() = when (this) {
        TrainingMethod.FLASHCARDS -> Res.string.method_flashcards_short
        TrainingMethod.WRITING -> Res.string.method_writing_short
        TrainingMethod.MATCH -> Res.string.method_match_short
        TrainingMethod.CHOICE -> Res.string.method_choice_short
        TrainingMethod.BUILD_SENTENCE -> Res.string.method_build_short
        TrainingMethod.DICTATION -> Res.string.method_dictation_short
        TrainingMethod.FILL_GAP -> Res.string.method_fill_gap_short
    }

/**
 * Description lookup with the _desc suffix; like the others it returns a key that resolves to
 * locale-specific text when rendered.
 */
internal val TrainingMethod.descriptionRes: StringResource
    get() = when (this) {
        TrainingMethod.FLASHCARDS -> Res.string.method_flashcards_desc
        TrainingMethod.WRITING -> Res.string.method_writing_desc
        TrainingMethod.MATCH -> Res.string.method_match_desc
        TrainingMethod.CHOICE -> Res.string.method_choice_desc
        TrainingMethod.BUILD_SENTENCE -> Res.string.method_build_desc
        TrainingMethod.DICTATION -> Res.string.method_dictation_desc
        TrainingMethod.FILL_GAP -> Res.string.method_fill_gap_desc
    }
