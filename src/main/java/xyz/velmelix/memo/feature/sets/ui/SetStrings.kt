/*
 * Maps the domain enums for card state, list filter, review grade and training mode to localized
 * string resources, and formats short dates, next-training timing and set titles. The enum
 * properties return only resource handles, and callers turn them into text with stringResource
 * during composition. The @Composable helpers look up their strings themselves, so they can only
 * be called from composition. shortDate relies on civilDate giving a month numbered 1 to 12, which
 * it uses to index MonthsShort.
 */
package xyz.velmelix.memo.feature.sets.ui

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.text.civilDate
import xyz.velmelix.memo.feature.sets.presentation.ItemFilter
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.date_day_month
import xyz.velmelix.memo.resources.filter_all
import xyz.velmelix.memo.resources.filter_hard
import xyz.velmelix.memo.resources.filter_learning
import xyz.velmelix.memo.resources.filter_mastered
import xyz.velmelix.memo.resources.filter_new
import xyz.velmelix.memo.resources.filter_suspended
import xyz.velmelix.memo.resources.grade_again
import xyz.velmelix.memo.resources.grade_easy
import xyz.velmelix.memo.resources.grade_good
import xyz.velmelix.memo.resources.grade_hard
import xyz.velmelix.memo.resources.method_build
import xyz.velmelix.memo.resources.method_choice
import xyz.velmelix.memo.resources.method_dictation
import xyz.velmelix.memo.resources.method_fill_gap
import xyz.velmelix.memo.resources.method_flashcards
import xyz.velmelix.memo.resources.method_match
import xyz.velmelix.memo.resources.method_writing
import xyz.velmelix.memo.resources.month_short_1
import xyz.velmelix.memo.resources.month_short_10
import xyz.velmelix.memo.resources.month_short_11
import xyz.velmelix.memo.resources.month_short_12
import xyz.velmelix.memo.resources.month_short_2
import xyz.velmelix.memo.resources.month_short_3
import xyz.velmelix.memo.resources.month_short_4
import xyz.velmelix.memo.resources.month_short_5
import xyz.velmelix.memo.resources.month_short_6
import xyz.velmelix.memo.resources.month_short_7
import xyz.velmelix.memo.resources.month_short_8
import xyz.velmelix.memo.resources.month_short_9
import xyz.velmelix.memo.resources.next_in_days
import xyz.velmelix.memo.resources.next_today
import xyz.velmelix.memo.resources.next_tomorrow
import xyz.velmelix.memo.resources.set_default_name
import xyz.velmelix.memo.resources.state_learning
import xyz.velmelix.memo.resources.state_new
import xyz.velmelix.memo.resources.state_relearning
import xyz.velmelix.memo.resources.state_review
import xyz.velmelix.memo.resources.state_suspended
import xyz.velmelix.memo.training.learning.Grade
import xyz.velmelix.memo.training.learning.LearningState
import xyz.velmelix.memo.training.learning.TrainingMode

/* Человекочитаемые подписи к доменным enum'ам. */

/** Состояние словарной карточки → локализованная метка. */
val LearningState.labelRes: StringResource
    get() = when (this) {
        // The when is an expression with no else branch, so adding a LearningState constant breaks
        // compilation until it gets a label here; the same holds for the other three mappings.
        LearningState.NEW -> Res.string.state_new
        LearningState.LEARNING -> Res.string.state_learning
        LearningState.REVIEW -> Res.string.state_review
        LearningState.RELEARNING -> Res.string.state_relearning
        LearningState.SUSPENDED -> Res.string.state_suspended
    }

/** Фильтр списка элементов → метка. */
val ItemFilter.labelRes: StringResource
    get() = when (this) {
        // Only the handle is returned; the text is looked up once a composable passes it to
        // stringResource.
        ItemFilter.ALL -> Res.string.filter_all
        ItemFilter.NEW -> Res.string.filter_new
        ItemFilter.LEARNING -> Res.string.filter_learning
        ItemFilter.MASTERED -> Res.string.filter_mastered
        ItemFilter.HARD -> Res.string.filter_hard
        ItemFilter.SUSPENDED -> Res.string.filter_suspended
    }

/** Оценка итога повторения → метка. */
val Grade.labelRes: StringResource
    get() = when (this) {
        Grade.AGAIN -> Res.string.grade_again
        Grade.HARD -> Res.string.grade_hard
        Grade.GOOD -> Res.string.grade_good
        Grade.EASY -> Res.string.grade_easy
    }

/** Метод тренировки → короткое имя. */
val TrainingMode.labelRes: StringResource
    get() = when (this) {
        // Several constants map to keys with different names, such as WRITE_TRANSLATION to
        // method_writing and PICK_ANSWER to method_choice, so searching by constant name will not
        // find the key.
        TrainingMode.WRITE_TRANSLATION -> Res.string.method_writing
        TrainingMode.DICTATION -> Res.string.method_dictation
        TrainingMode.FILL_GAP -> Res.string.method_fill_gap
        TrainingMode.BUILD_SENTENCE -> Res.string.method_build
        TrainingMode.FLASHCARDS -> Res.string.method_flashcards
        TrainingMode.PICK_ANSWER -> Res.string.method_choice
        TrainingMode.MATCH_PAIRS -> Res.string.method_match
    }

/**
 * Holds the twelve short month names in month-number order, so index 0 holds month 1; shortDate
 * reads it with month - 1.
 */
private val MonthsShort = listOf(
    Res.string.month_short_1, Res.string.month_short_2,
    Res.string.month_short_3, Res.string.month_short_4,
    Res.string.month_short_5, Res.string.month_short_6,
    Res.string.month_short_7, Res.string.month_short_8,
    Res.string.month_short_9, Res.string.month_short_10,
    Res.string.month_short_11, Res.string.month_short_12,
)

/** Короткая дата по миллисекундам эпохи: день + сокращённый месяц. */
@Composable
fun shortDate(epochMillis: Long): String {
    // Only the day and month of the converted date are used and the year is dropped, so the same
    // day in different years renders identically.
    val d = epochMillis.civilDate()
    // The month name is looked up first and passed as the second format argument after the day;
    // for example, month 3 reads MonthsShort[2], which is month_short_3, and a month outside 1 to
    // 12 would throw on the list index.
    return stringResource(Res.string.date_day_month, d.day, stringResource(MonthsShort[d.month - 1]))
}

/** "когда" следующего повторения по дням до события: today / tomorrow / in_days(N). */
@Composable
fun nextTrainingText(days: Long?): String = when {
    // A null count renders as a literal dash, not as a localized string.
    days == null -> "—"
    // Zero and negative counts both read as today, so an overdue value such as -3 still shows the
    // today text.
    days <= 0 -> stringResource(Res.string.next_today)
    // Exactly one day gets the dedicated tomorrow text. Larger counts fall through to the plural
    // resource, where days.toInt() serves as both the quantity that picks the plural form and the
    // format argument; for example, 5 gives next_in_days filled with 5.
    days == 1L -> stringResource(Res.string.next_tomorrow)
    else -> pluralStringResource(Res.plurals.next_in_days, days.toInt(), days.toInt())
}

/** Отсутствующее (null) название комплекта — локализованное имя по умолчанию. */
@Composable
fun setTitle(title: String?): String = title ?: stringResource(Res.string.set_default_name)
