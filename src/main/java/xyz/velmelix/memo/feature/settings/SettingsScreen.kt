/*
 * The settings screen: one column of the SettingsSection groups, each under its icon and title.
 * The learning, exercise and voice values are edited in a LearningSettingsForm held here; the form
 * is rebuilt from learningSettings whenever resetKey changes and handed back through
 * onChangeLearningSettings only when the screen leaves composition (SettingsDisposeEffect). The
 * app values (language, theme, reports, reminders) take effect at once through their callbacks.
 */
package xyz.velmelix.memo.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.locale.AppLanguage
import xyz.velmelix.memo.core.reminders.ReminderSchedule
import xyz.velmelix.memo.core.ui.theme.ThemeMode
import xyz.velmelix.memo.feature.sets.ui.labelRes
import xyz.velmelix.memo.feature.settings.presentation.LearningSettingsForm
import xyz.velmelix.memo.feature.settings.presentation.LearningSettingsForm.Companion as Ranges
import xyz.velmelix.memo.feature.settings.presentation.isIntIn
import xyz.velmelix.memo.feature.update.domain.UpdateSimulation
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.pace_advice_not_now
import xyz.velmelix.memo.resources.settings_crash_reports
import xyz.velmelix.memo.resources.settings_dictation_diacritics
import xyz.velmelix.memo.resources.settings_dictation_translation
import xyz.velmelix.memo.resources.settings_direction_back
import xyz.velmelix.memo.resources.settings_direction_front
import xyz.velmelix.memo.resources.settings_flash_known
import xyz.velmelix.memo.resources.settings_flash_unknown
import xyz.velmelix.memo.resources.settings_hard_mistakes
import xyz.velmelix.memo.resources.settings_hint_penalty
import xyz.velmelix.memo.resources.settings_input_auto
import xyz.velmelix.memo.resources.settings_input_keyboard
import xyz.velmelix.memo.resources.settings_input_tiles
import xyz.velmelix.memo.resources.settings_language
import xyz.velmelix.memo.resources.settings_language_en
import xyz.velmelix.memo.resources.settings_language_es
import xyz.velmelix.memo.resources.settings_language_system
import xyz.velmelix.memo.resources.settings_language_uk
import xyz.velmelix.memo.resources.settings_learning_details
import xyz.velmelix.memo.resources.settings_mastery
import xyz.velmelix.memo.resources.settings_max_interval
import xyz.velmelix.memo.resources.settings_max_reviews
import xyz.velmelix.memo.resources.settings_min_days
import xyz.velmelix.memo.resources.settings_mode_direction
import xyz.velmelix.memo.resources.settings_mode_input
import xyz.velmelix.memo.resources.settings_mode_session
import xyz.velmelix.memo.resources.settings_mode_speak
import xyz.velmelix.memo.resources.settings_mode_weight
import xyz.velmelix.memo.resources.settings_new_order
import xyz.velmelix.memo.resources.settings_new_per_day
import xyz.velmelix.memo.resources.settings_order_in_set
import xyz.velmelix.memo.resources.settings_order_random
import xyz.velmelix.memo.resources.settings_order_smart
import xyz.velmelix.memo.resources.settings_pace_title
import xyz.velmelix.memo.resources.settings_pick_options
import xyz.velmelix.memo.resources.settings_points_correct
import xyz.velmelix.memo.resources.settings_points_mistakes
import xyz.velmelix.memo.resources.settings_points_title
import xyz.velmelix.memo.resources.settings_points_wrong
import xyz.velmelix.memo.resources.settings_privacy_details
import xyz.velmelix.memo.resources.settings_reset_all
import xyz.velmelix.memo.resources.settings_retention
import xyz.velmelix.memo.resources.settings_speech_auto
import xyz.velmelix.memo.resources.settings_speech_rate
import xyz.velmelix.memo.resources.settings_testing_crash
import xyz.velmelix.memo.resources.settings_testing_due
import xyz.velmelix.memo.resources.settings_testing_pace
import xyz.velmelix.memo.resources.settings_testing_return
import xyz.velmelix.memo.resources.settings_testing_title
import xyz.velmelix.memo.resources.settings_testing_update
import xyz.velmelix.memo.resources.settings_testing_update_hard
import xyz.velmelix.memo.resources.settings_testing_update_none
import xyz.velmelix.memo.resources.settings_testing_update_soft
import xyz.velmelix.memo.resources.settings_theme
import xyz.velmelix.memo.resources.settings_theme_dark
import xyz.velmelix.memo.resources.settings_theme_light
import xyz.velmelix.memo.resources.settings_theme_system
import xyz.velmelix.memo.resources.settings_tiles_distractors
import xyz.velmelix.memo.resources.settings_tiles_weight
import xyz.velmelix.memo.resources.settings_usage_stats
import xyz.velmelix.memo.resources.settings_working_set
import xyz.velmelix.memo.resources.settings_writing_punctuation
import xyz.velmelix.memo.training.learning.CardDirection
import xyz.velmelix.memo.training.learning.InputMode
import xyz.velmelix.memo.training.learning.LearningPace
import xyz.velmelix.memo.training.learning.LearningSettings
import xyz.velmelix.memo.training.learning.NewItemOrder
import xyz.velmelix.memo.training.learning.TrainingMode
import xyz.velmelix.memo.training.learning.pacing.PaceAdvice

/**
 * The learning form is the only state held here; every other value is read from a parameter and
 * each change goes straight to its callback. A new learningSettings alone does not refresh the
 * form, because only a change of resetKey rebuilds it. When crashReportsEnabled is null, its
 * switch is left out.
 */
@Composable
fun SettingsScreen(
    wide: Boolean,
    language: AppLanguage,
    onChangeLanguage: (AppLanguage) -> Unit,
    themeMode: ThemeMode,
    onChangeTheme: (ThemeMode) -> Unit,
    crashReportsEnabled: Boolean?,
    onChangeCrashReports: (Boolean) -> Unit,
    usageStatsEnabled: Boolean,
    onChangeUsageStats: (Boolean) -> Unit,
    reminderSchedule: ReminderSchedule,
    onChangeReminder: (ReminderSchedule) -> Unit,
    learningSettings: LearningSettings,
    availableModes: Set<TrainingMode>,
    onChangeLearningSettings: (LearningSettings) -> Unit,
    onResetSettings: () -> Unit,
    resetKey: Int,
    legalLinks: @Composable () -> Unit,
    testingSettings: TestingSettings,
    paceAdvice: PaceAdvice?,
    onDismissPaceAdvice: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    modifier: Modifier = Modifier,
    account: @Composable () -> Unit = {},
) {
    // With Dp.Infinity, the widthIn calls below set no upper bound and rows fill the column. On
    // wide layouts rows stop at 640dp.
    val maxWidth = if (wide) 640.dp else Dp.Infinity
    // Keyed on resetKey only, so edits in progress survive new learningSettings values from the
    // caller. Plain remember, unlike the rememberSaveable expanded flags below, so the edits live
    // only as long as this composition.
    var form by remember(resetKey) { mutableStateOf(LearningSettingsForm.from(learningSettings)) }
    // Commit on leave: the effect reads the latest form, settings and callback when it is disposed.
    val latestForm = rememberUpdatedState(form)
    // Without these holders the effect, started once, would see only the values of the first
    // composition and hand back a stale form.
    val currentSettings = rememberUpdatedState(learningSettings)
    val currentOnChange = rememberUpdatedState(onChangeLearningSettings)
    // Keyed on Unit, the effect starts once and is disposed once, when the screen leaves
    // composition. Keying it on form would dispose and restart it on every edit.
    DisposableEffect(Unit) { SettingsDisposeEffect(latestForm, currentSettings, currentOnChange) }

    // The caller's modifier goes on this column only; inner rows take their width limit from
    // maxWidth instead.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The account slot defaults to an empty lambda, so its header is shown even when the
        // caller supplies no content.
        SectionHeader(SettingsSection.ACCOUNT)
        account()

        SectionHeader(SettingsSection.LEARNING)
        // Each section gets the current form and a setter that replaces it whole; sub-forms are
        // edited by copy, never in place.
        LearningSection(form, { form = it }, paceAdvice, onDismissPaceAdvice, maxWidth)

        SectionHeader(SettingsSection.EXERCISES)
        ExercisesSection(form, { form = it }, availableModes, maxWidth)

        SectionHeader(SettingsSection.VOICE)
        // The voice values live in the same form as the learning values, so they are handed back
        // together and not at once.
        SwitchRow(stringResource(Res.string.settings_speech_auto), form.speechAuto, maxWidth) {
            form = form.copy(speechAuto = it)
        }
        // Speech rate text outside 50..150 stays in the form as typed and is only flagged by
        // NumberField.
        NumberField(Res.string.settings_speech_rate, form.speechRatePercent, Ranges.SPEECH_RATE_PERCENT, maxWidth) {
            form = form.copy(speechRatePercent = it)
        }
        SpeechEngineSettings(form, { form = it }, maxWidth)

        SectionHeader(SettingsSection.APP)
        // The selection is found by equality with language, and labelRes here resolves to the
        // private extension further down this file.
        ChoiceRow(Res.string.settings_language, AppLanguage.entries, language, { it.labelRes }, onChangeLanguage, maxWidth)
        ChoiceRow(Res.string.settings_theme, ThemeMode.entries, themeMode, { it.labelRes }, onChangeTheme, maxWidth)
        // Shown only where crash reporting is available at all.
        if (crashReportsEnabled != null) {
            // Passes the callback through as is, so a toggle takes effect at once and never
            // touches the form.
            SwitchRow(stringResource(Res.string.settings_crash_reports), crashReportsEnabled, maxWidth, onChangeCrashReports)
        }
        // Unlike crash reports, this switch has no null case and is always shown.
        SwitchRow(stringResource(Res.string.settings_usage_stats), usageStatsEnabled, maxWidth, onChangeUsageStats)
        TextButton(onClick = onOpenPrivacyPolicy) { Text(stringResource(Res.string.settings_privacy_details)) }
        ReminderSettings(reminderSchedule, onChangeReminder, maxWidth)
        // FlowRow wraps the legal links onto further lines when they don't fit in one row.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) { legalLinks() }

        SectionHeader(SettingsSection.ADVANCED)
        // Only calls the callback. The form on screen changes only when the caller then changes
        // resetKey.
        OutlinedButton(onClick = onResetSettings) { Text(stringResource(Res.string.settings_reset_all)) }
        TestingTools(testingSettings, maxWidth)
    }
}

/**
 * Shows the preset pace buttons, an optional pace advice row and a collapsible card with the
 * detailed learning counts, all editing the shared form through onForm.
 */
@Composable
private fun LearningSection(
    form: LearningSettingsForm,
    onForm: (LearningSettingsForm) -> Unit,
    paceAdvice: PaceAdvice?,
    onDismissPaceAdvice: () -> Unit,
    maxWidth: Dp,
) {
    // A hand-set combination matches no preset, so no button is selected then.
    val pace = LearningPace.entries.firstOrNull {
        // Blank or non-numeric text becomes -1 so matches still gets an Int; fields are trimmed
        // first, so " 20 " is read as 20.
        it.matches(
            form.newItemsPerDay.trim().toIntOrNull() ?: -1,
            form.workingSetSize.trim().toIntOrNull() ?: -1,
            form.maxReviewsPerDay.trim().toIntOrNull() ?: -1,
        )
    }
    // Choosing a preset overwrites only newItemsPerDay, workingSetSize and maxReviewsPerDay as
    // text; every other field, including any invalid one, keeps its value.
    ChoiceRow(Res.string.settings_pace_title, LearningPace.entries, pace, { it.labelRes }, { p ->
        onForm(
            form.copy(
                newItemsPerDay = p.newItemsPerDay.toString(),
                workingSetSize = p.workingSetSize.toString(),
                maxReviewsPerDay = p.maxReviewsPerDay.toString(),
            ),
        )
    }, maxWidth)
    // The row appears only while advice is present; dismissing only calls the callback and leaves
    // clearing the advice to the caller.
    if (paceAdvice != null) {
        Row(Modifier.widthIn(max = maxWidth).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(paceAdviceText(paceAdvice), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = onDismissPaceAdvice) { Text(stringResource(Res.string.pace_advice_not_now)) }
        }
    }
    // rememberSaveable keeps the card's open state across recreation; it starts collapsed.
    var expanded by rememberSaveable { mutableStateOf(false) }
    ExpandableSettingsCard(
        title = stringResource(Res.string.settings_learning_details),
        subtitle = null,
        expanded = expanded,
        onToggle = { expanded = !expanded },
        maxWidth = maxWidth,
    ) {
        // These fields take the default Dp.Infinity width limit, leaving their width to the card
        // around them.
        NumberField(Res.string.settings_new_per_day, form.newItemsPerDay, Ranges.NEW_PER_DAY_RANGE) { onForm(form.copy(newItemsPerDay = it)) }
        NumberField(Res.string.settings_working_set, form.workingSetSize, Ranges.WORKING_SET_RANGE) { onForm(form.copy(workingSetSize = it)) }
        NumberField(Res.string.settings_max_reviews, form.maxReviewsPerDay, Ranges.MAX_REVIEWS_RANGE) { onForm(form.copy(maxReviewsPerDay = it)) }
        NumberField(Res.string.settings_mastery, form.masteryThreshold, Ranges.MASTERY_RANGE) { onForm(form.copy(masteryThreshold = it)) }
        NumberField(Res.string.settings_min_days, form.minSuccessDays, Ranges.MIN_DAYS_RANGE) { onForm(form.copy(minSuccessDays = it)) }
        NumberField(Res.string.settings_retention, form.desiredRetentionPercent, Ranges.RETENTION_PERCENT_RANGE) { onForm(form.copy(desiredRetentionPercent = it)) }
        NumberField(Res.string.settings_max_interval, form.maxIntervalDays, Ranges.MAX_INTERVAL_RANGE) { onForm(form.copy(maxIntervalDays = it)) }
        // Changing the order goes into the form like the counts, so it is not applied until the
        // form is handed back.
        ChoiceRow(Res.string.settings_new_order, NewItemOrder.entries, form.newItemOrder, { it.labelRes }, { onForm(form.copy(newItemOrder = it)) })
    }
}

/**
 * Builds one expandable card per available exercise plus one card for the answer points, all
 * editing the shared form.
 */
@Composable
private fun ExercisesSection(
    form: LearningSettingsForm,
    onForm: (LearningSettingsForm) -> Unit,
    availableModes: Set<TrainingMode>,
    maxWidth: Dp,
) {
    // Filtering TrainingMode.entries keeps declaration order whatever the set's order. Modes left
    // out get no card but stay in form.modes, so their enabled flag and values still pass through
    // toSettings.
    TrainingMode.entries.filter { it in availableModes }.forEach { mode ->
        val m = form.mode(mode)
        // Keying on mode ties each open flag to its exercise rather than to its position in the
        // loop, so a change in availableModes does not move flags between cards.
        var expanded by rememberSaveable(mode) { mutableStateOf(false) }
        ExpandableSettingsCard(
            title = stringResource(mode.labelRes),
            subtitle = null,
            expanded = expanded,
            onToggle = { expanded = !expanded },
            maxWidth = maxWidth,
            trailing = { Switch(m.enabled, { on -> onForm(form.withMode(mode) { it.copy(enabled = on) }) }) },
        ) {
            // Weights are percents in 10..200; toSettings divides them by 100, so "150" becomes
            // 1.5.
            NumberField(Res.string.settings_mode_weight, m.weightPercent, Ranges.WEIGHT_RANGE) { v -> onForm(form.withMode(mode) { it.copy(weightPercent = v) }) }
            NumberField(Res.string.settings_mode_session, m.sessionLength, Ranges.SESSION_RANGE) { v -> onForm(form.withMode(mode) { it.copy(sessionLength = v) }) }
            ChoiceRow(Res.string.settings_mode_direction, CardDirection.entries, m.direction, { it.labelRes }, { v -> onForm(form.withMode(mode) { it.copy(direction = v) }) })
            SwitchRow(stringResource(Res.string.settings_mode_speak), m.speakButtons) { v -> onForm(form.withMode(mode) { it.copy(speakButtons = v) }) }
            // Input choice is offered only for BUILD_SENTENCE and DICTATION, because toSettings
            // reads the input of those modes alone.
            if (mode in Ranges.TILE_MODES) {
                ChoiceRow(Res.string.settings_mode_input, InputMode.entries, m.input, { it.labelRes }, { v -> onForm(form.withMode(mode) { it.copy(input = v) }) })
            }
            ModeExtras(mode, form, onForm)
        }
    }
    // A separate rememberSaveable outside the loop, so the points card keeps its own open state.
    var expanded by rememberSaveable { mutableStateOf(false) }
    ExpandableSettingsCard(
        title = stringResource(Res.string.settings_points_title),
        subtitle = null,
        expanded = expanded,
        onToggle = { expanded = !expanded },
        maxWidth = maxWidth,
    ) {
        // p is read once per composition, and each edit copies it with one field changed into a
        // new points value.
        val p = form.points
        // All three are magnitudes in 0..50; toSettings stores the wrong-answer value negated.
        NumberField(Res.string.settings_points_correct, p.correct, Ranges.POINTS_RANGE) { onForm(form.copy(points = p.copy(correct = it))) }
        NumberField(Res.string.settings_points_mistakes, p.withMistakes, Ranges.POINTS_RANGE) { onForm(form.copy(points = p.copy(withMistakes = it))) }
        NumberField(Res.string.settings_points_wrong, p.wrong, Ranges.POINTS_RANGE) { onForm(form.copy(points = p.copy(wrong = it))) }
    }
}

// The fields that belong to one exercise only.
@Composable
private fun ModeExtras(mode: TrainingMode, form: LearningSettingsForm, onForm: (LearningSettingsForm) -> Unit) {
    // Adds the fields for the exercises that have them; any other mode falls to else and adds
    // nothing.
    when (mode) {
        TrainingMode.WRITE_TRANSLATION -> {
            val w = form.writing
            SwitchRow(stringResource(Res.string.settings_writing_punctuation), w.ignorePunctuation) { onForm(form.copy(writing = w.copy(ignorePunctuation = it))) }
            NumberField(Res.string.settings_hint_penalty, w.hintPenalty, Ranges.HINT_PENALTY_RANGE) { onForm(form.copy(writing = w.copy(hintPenalty = it))) }
            // HARD_MISTAKES is an alias of a range from the training package, so its bounds are
            // not set in the form.
            NumberField(Res.string.settings_hard_mistakes, w.hardMistakes, Ranges.HARD_MISTAKES) { onForm(form.copy(writing = w.copy(hardMistakes = it))) }
        }
        // The option count is a top-level form field, not part of the per-mode sub-form.
        TrainingMode.PICK_ANSWER ->
            NumberField(Res.string.settings_pick_options, form.pickOptionCount, Ranges.PICK_OPTIONS) { onForm(form.copy(pickOptionCount = it)) }
        // All three flashcard values use SWIPE_RANGE 0..10, including the hint penalty, while the
        // writing and tile hint penalties use 0..20.
        TrainingMode.FLASHCARDS -> {
            val f = form.flashcards
            NumberField(Res.string.settings_flash_known, f.knownPoints, Ranges.SWIPE_RANGE) { onForm(form.copy(flashcards = f.copy(knownPoints = it))) }
            // Entered as a magnitude: "4" is saved as -4.0 by toSettings.
            NumberField(Res.string.settings_flash_unknown, f.unknownPoints, Ranges.SWIPE_RANGE) { onForm(form.copy(flashcards = f.copy(unknownPoints = it))) }
            NumberField(Res.string.settings_hint_penalty, f.hintPenalty, Ranges.SWIPE_RANGE) { onForm(form.copy(flashcards = f.copy(hintPenalty = it))) }
        }
        // The tile weight is a separate value from BUILD_SENTENCE's mode weight above, though both
        // use 10..200.
        TrainingMode.BUILD_SENTENCE -> {
            val t = form.tiles
            NumberField(Res.string.settings_tiles_distractors, t.distractorCount, Ranges.TILE_DISTRACTORS) { onForm(form.copy(tiles = t.copy(distractorCount = it))) }
            NumberField(Res.string.settings_tiles_weight, t.weightPercent, Ranges.WEIGHT_RANGE) { onForm(form.copy(tiles = t.copy(weightPercent = it))) }
            NumberField(Res.string.settings_hint_penalty, t.hintPenalty, Ranges.HINT_PENALTY_RANGE) { onForm(form.copy(tiles = t.copy(hintPenalty = it))) }
        }
        // These switches write top-level form booleans, not the per-mode sub-form.
        TrainingMode.DICTATION -> {
            SwitchRow(stringResource(Res.string.settings_dictation_diacritics), form.ignoreDiacritics) { onForm(form.copy(ignoreDiacritics = it)) }
            SwitchRow(stringResource(Res.string.settings_dictation_translation), form.dictationShowTranslation) { onForm(form.copy(dictationShowTranslation = it)) }
        }
        else -> Unit
    }
}

/**
 * None of these controls go through the form; each calls a TestingSettings callback at once.
 */
@Composable
private fun TestingTools(testing: TestingSettings, maxWidth: Dp) {
    var expanded by rememberSaveable { mutableStateOf(false) }
    ExpandableSettingsCard(
        title = stringResource(Res.string.settings_testing_title),
        subtitle = null,
        expanded = expanded,
        onToggle = { expanded = !expanded },
        maxWidth = maxWidth,
    ) {
        SwitchRow(stringResource(Res.string.settings_testing_return), testing.returnSimulated, onChange = testing.onReturnSimulatedChange)
        OutlinedButton(onClick = testing.onMakeReviewsDue) { Text(stringResource(Res.string.settings_testing_due)) }
        // The option is derived from testing.paceSimulation through PaceSimulationOption.of, and a
        // choice is passed back as the option's reason.
        ChoiceRow(
            Res.string.settings_testing_pace,
            PaceSimulationOption.entries,
            PaceSimulationOption.of(testing.paceSimulation),
            { it.labelRes },
            { testing.onPaceSimulationChange(it.reason) },
        )
        // The crash button appears only when a sender is supplied.
        testing.onSendTestError?.let { send ->
            OutlinedButton(onClick = send) { Text(stringResource(Res.string.settings_testing_crash)) }
        }
        ChoiceRow(
            Res.string.settings_testing_update,
            UpdateSimulation.entries,
            testing.updateSimulation,
            { it.labelRes },
            testing.onUpdateSimulationChange,
        )
    }
}

/**
 * The icon has no content description, so only the title text describes the header.
 */
@Composable
private fun SectionHeader(section: SettingsSection) {
    Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(section.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text(
            stringResource(section.title),
            Modifier.padding(start = 8.dp),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, maxWidth: Dp = Dp.Infinity, onChange: (Boolean) -> Unit) {
    // The label takes weight 1f, so it fills the remaining width and pushes the switch to the end.
    Row(Modifier.widthIn(max = maxWidth).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked, onChange)
    }
}

// A whole-number field; text outside range is kept as typed and marked as an error.
@Composable
private fun NumberField(label: StringResource, value: String, range: IntRange, maxWidth: Dp = Dp.Infinity, onChange: (String) -> Unit) {
    // Every keystroke goes to onChange unfiltered. KeyboardType.Number is only a keyboard hint, so
    // non-digit or empty text can still arrive, and isIntIn flags it. The supporting text shows
    // the bounds, for example "50–150".
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.widthIn(max = maxWidth).fillMaxWidth(),
        label = { Text(stringResource(label)) },
        supportingText = { Text("${range.first}–${range.last}") },
        isError = !value.isIntIn(range),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

/**
 * selected is nullable so a row can show no choice, as the pace row does for hand-set values.
 * Options are compared with ==.
 */
@Composable
private fun <T> ChoiceRow(
    label: StringResource,
    options: List<T>,
    selected: T?,
    labelOf: (T) -> StringResource,
    onSelect: (T) -> Unit,
    maxWidth: Dp = Dp.Infinity,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(label), style = MaterialTheme.typography.labelLarge)
        SingleChoiceSegmentedButtonRow(Modifier.widthIn(max = maxWidth).fillMaxWidth()) {
            options.forEachIndexed { index, option ->
                SegmentedButton(
                    selected = option == selected,
                    onClick = { onSelect(option) },
                    shape = SegmentedButtonDefaults.itemShape(index, options.size),
                ) { Text(stringResource(labelOf(option)), maxLines = 1) }
            }
        }
    }
}

/**
 * An exhaustive when over the enum with no else, so a new entry fails to compile here until it
 * gets a label.
 */
private val AppLanguage.labelRes: StringResource
    get() = when (this) {
        AppLanguage.SYSTEM -> Res.string.settings_language_system
        AppLanguage.ENGLISH -> Res.string.settings_language_en
        AppLanguage.UKRAINIAN -> Res.string.settings_language_uk
        AppLanguage.SPANISH -> Res.string.settings_language_es
    }

private val ThemeMode.labelRes: StringResource
    get() = when (this) {
        ThemeMode.SYSTEM -> Res.string.settings_theme_system
        ThemeMode.LIGHT -> Res.string.settings_theme_light
        ThemeMode.DARK -> Res.string.settings_theme_dark
    }

private val NewItemOrder.labelRes: StringResource
    get() = when (this) {
        NewItemOrder.SMART -> Res.string.settings_order_smart
        NewItemOrder.IN_SET_ORDER -> Res.string.settings_order_in_set
        NewItemOrder.RANDOM -> Res.string.settings_order_random
    }

private val CardDirection.labelRes: StringResource
    get() = when (this) {
        CardDirection.FRONT_TO_BACK -> Res.string.settings_direction_front
        CardDirection.BACK_TO_FRONT -> Res.string.settings_direction_back
    }

private val InputMode.labelRes: StringResource
    get() = when (this) {
        InputMode.AUTO -> Res.string.settings_input_auto
        InputMode.TILES -> Res.string.settings_input_tiles
        InputMode.KEYBOARD -> Res.string.settings_input_keyboard
    }

/**
 * Labels for the update-simulation choice in TestingTools only.
 */
private val UpdateSimulation.labelRes: StringResource
    get() = when (this) {
        UpdateSimulation.NONE -> Res.string.settings_testing_update_none
        UpdateSimulation.SOFT -> Res.string.settings_testing_update_soft
        UpdateSimulation.HARD -> Res.string.settings_testing_update_hard
    }
