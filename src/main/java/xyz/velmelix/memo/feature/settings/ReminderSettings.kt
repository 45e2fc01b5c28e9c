/*
 * Draws the reminder settings section and turns every user edit into a new ReminderSchedule sent
 * to onChange. The schedule itself is not stored here. Each control builds a copy of the incoming
 * schedule with one field changed, so the caller must pass the updated schedule back before the
 * screen reflects it. Local state is limited to whether the card is expanded and which time the
 * picker is editing (picking). A non-null picking composes ReminderTimeDialog, whose confirmed
 * minute is written into the field that matches that target. reminderSummary condenses the days
 * and times into the card's detail line, and small helpers draw warnings, the hint and the time
 * buttons.
 */
package xyz.velmelix.memo.feature.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.InputChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.reminders.ReminderSchedule
import xyz.velmelix.memo.core.reminders.ReminderTimes
import xyz.velmelix.memo.core.reminders.Weekday
import xyz.velmelix.memo.core.reminders.MINUTES_PER_DAY
import xyz.velmelix.memo.core.reminders.formatMinuteOfDay
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.cd_remove_time
import xyz.velmelix.memo.resources.dialog_cancel
import xyz.velmelix.memo.resources.dialog_decide
import xyz.velmelix.memo.resources.reminder_step_120
import xyz.velmelix.memo.resources.reminder_step_180
import xyz.velmelix.memo.resources.reminder_step_30
import xyz.velmelix.memo.resources.reminder_step_60
import xyz.velmelix.memo.resources.settings_reminders_add_time
import xyz.velmelix.memo.resources.settings_reminders_days
import xyz.velmelix.memo.resources.settings_reminders_every
import xyz.velmelix.memo.resources.settings_reminders_every_day
import xyz.velmelix.memo.resources.settings_reminders_every_summary
import xyz.velmelix.memo.resources.settings_reminders_enabled
import xyz.velmelix.memo.resources.settings_reminders_from
import xyz.velmelix.memo.resources.settings_reminders_hint
import xyz.velmelix.memo.resources.settings_reminders_mode_every
import xyz.velmelix.memo.resources.settings_reminders_mode_times
import xyz.velmelix.memo.resources.settings_reminders_no_days
import xyz.velmelix.memo.resources.settings_reminders_no_times
import xyz.velmelix.memo.resources.settings_reminders_off
import xyz.velmelix.memo.resources.settings_reminders_range_invalid
import xyz.velmelix.memo.resources.settings_reminders_title
import xyz.velmelix.memo.resources.settings_reminders_to
import xyz.velmelix.memo.resources.settings_reminders_workdays
import xyz.velmelix.memo.resources.weekday_short_1
import xyz.velmelix.memo.resources.weekday_short_2
import xyz.velmelix.memo.resources.weekday_short_3
import xyz.velmelix.memo.resources.weekday_short_4
import xyz.velmelix.memo.resources.weekday_short_5
import xyz.velmelix.memo.resources.weekday_short_6
import xyz.velmelix.memo.resources.weekday_short_7

/**
 * Maps each weekday to its short label resource. The when is exhaustive over the enum, so a new
 * Weekday entry will not compile until it has a label here. Both the day circles and the summary
 * use it.
 */
val Weekday.shortRes: StringResource
    get() =
        when (this) {
            Weekday.MONDAY -> Res.string.weekday_short_1
            Weekday.TUESDAY -> Res.string.weekday_short_2
            Weekday.WEDNESDAY -> Res.string.weekday_short_3
            Weekday.THURSDAY -> Res.string.weekday_short_4
            Weekday.FRIDAY -> Res.string.weekday_short_5
            Weekday.SATURDAY -> Res.string.weekday_short_6
            Weekday.SUNDAY -> Res.string.weekday_short_7
        }

// Неизвестный шаг подписывается как 60 минут.
private fun stepRes(minutes: Int): StringResource =
    when (minutes) {
        // 60 has no branch of its own and gets its label through the fallback.
        30 -> Res.string.reminder_step_30
        120 -> Res.string.reminder_step_120
        180 -> Res.string.reminder_step_180
        else -> Res.string.reminder_step_60
    }

/**
 * Настройки напоминаний: [ExpandableSettingsCard] со свитчем включения;
 * в раскрытой карточке — режим (точные времена или интервал), время и дни
 * недели. [onChange] получает новое расписание.
 */
@Composable
fun ReminderSettings(
    schedule: ReminderSchedule,
    onChange: (ReminderSchedule) -> Unit,
    maxWidth: Dp,
) {
    // Stacks the section title, the expandable card and, while reminders are off, a trailing hint.
    Column {
        // Holds the time the dialog is editing. Null means no dialog, FROM and TO edit the
        // interval bounds, and ADD appends an exact time. Because it uses rememberSaveable, an
        // open dialog keeps its target across recreation.
        var picking by rememberSaveable { mutableStateOf<TimeTarget?>(null) }
        // Caps the controls at maxWidth but lets them stretch in narrower space, so the segmented
        // rows and the day circles share one width.
        val fieldModifier = Modifier.widthIn(max = maxWidth).fillMaxWidth()
        Text(
            text = stringResource(Res.string.settings_reminders_title),
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(4.dp))
        // The card starts collapsed and changes only through onToggle or the enable switch.
        var expanded by rememberSaveable { mutableStateOf(false) }
        // The detail line is the summary, which shows the off text while reminders are disabled.
        // The switch writes enabled through onChange and also sets expanded to the same value.
        // Turning reminders on opens the card for editing, and turning them off collapses it.
        ExpandableSettingsCard(
            title = stringResource(Res.string.settings_reminders_enabled),
            subtitle = reminderSummary(schedule),
            expanded = expanded,
            onToggle = { expanded = !expanded },
            maxWidth = maxWidth,
            canExpand = schedule.enabled,
            // The content spaces its own rows.
            contentSpacing = 0.dp,
            trailing = {
                Switch(
                    checked = schedule.enabled,
                    onCheckedChange = {
                        onChange(schedule.copy(enabled = it))
                        expanded = it
                    },
                )
            },
        ) {
            // Read once per composition. The dialog's confirm lambda captures this value, so its
            // type checks are made against the variant that was shown when the dialog was drawn.
            val times = schedule.times
            SingleChoiceSegmentedButtonRow(modifier = fieldModifier) {
                // Each pair holds a label and whether that mode is current. Index 0 must stay
                // exact times and index 1 the interval, because the click handler picks the
                // default by index.
                val modes =
                    listOf(
                        Res.string.settings_reminders_mode_times to (times is ReminderTimes.AtTimes),
                        Res.string.settings_reminders_mode_every to (times is ReminderTimes.Every),
                    )
                modes.forEachIndexed { index, (labelRes, selected) ->
                    SegmentedButton(
                        selected = selected,
                        onClick = {
                            if (!selected) {
                                // Switching mode replaces times with that mode's default rather
                                // than converting, so the previous times are dropped. Tapping the
                                // already selected mode does nothing, which keeps the current
                                // values.
                                onChange(
                                    schedule.copy(
                                        times =
                                            if (index == 0) {
                                                ReminderTimes.DEFAULT_AT
                                            } else {
                                                ReminderTimes.DEFAULT_EVERY
                                            },
                                    ),
                                )
                            }
                        },
                        shape = SegmentedButtonDefaults.itemShape(index, 2),
                        label = { Text(stringResource(labelRes), maxLines = 1) },
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // Only the controls for the active ReminderTimes variant are drawn.
            when (times) {
                is ReminderTimes.AtTimes -> {
                    FlowRow(
                        modifier = Modifier.widthIn(max = maxWidth),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // One removable chip per stored minute, in stored order.
                        times.minutesOfDay.forEach { minute ->
                            val label = formatMinuteOfDay(minute)
                            // Tapping the chip removes its minute and sends the shortened AtTimes.
                            // The chip is always drawn selected so it takes the primary container
                            // colours.
                            InputChip(
                                selected = true,
                                onClick = {
                                    onChange(
                                        schedule.copy(
                                            times = ReminderTimes.AtTimes(times.minutesOfDay - minute),
                                        ),
                                    )
                                },
                                label = { Text(label, fontWeight = FontWeight.SemiBold) },
                                trailingIcon = {
                                    Icon(
                                        Icons.Rounded.Close,
                                        contentDescription =
                                            stringResource(Res.string.cd_remove_time, label),
                                        modifier = Modifier.size(18.dp),
                                    )
                                },
                                colors =
                                    InputChipDefaults.inputChipColors(
                                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
                                        selectedTrailingIconColor =
                                            MaterialTheme.colorScheme.onPrimaryContainer,
                                    ),
                            )
                        }
                        // The add chip is the last item in the same FlowRow, so it wraps together
                        // with the time chips. It only opens the dialog with the ADD target.
                        AssistChip(
                            onClick = { picking = TimeTarget.ADD },
                            label = { Text(stringResource(Res.string.settings_reminders_add_time)) },
                            leadingIcon = { Icon(Icons.Rounded.Schedule, contentDescription = null) },
                        )
                    }
                    // Removing the last chip leaves an empty AtTimes. Nothing prevents this, and
                    // this warning is the only feedback.
                    if (times.minutesOfDay.isEmpty()) {
                        ErrorText(Res.string.settings_reminders_no_times, maxWidth)
                    }
                }
                is ReminderTimes.Every -> {
                    // The two buttons show the interval bounds, and each opens the dialog for its
                    // own bound.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        TimeButton(
                            text =
                                stringResource(
                                    Res.string.settings_reminders_from,
                                    formatMinuteOfDay(times.fromMinute),
                                ),
                            onClick = { picking = TimeTarget.FROM },
                        )
                        TimeButton(
                            text =
                                stringResource(
                                    Res.string.settings_reminders_to,
                                    formatMinuteOfDay(times.toMinute),
                                ),
                            onClick = { picking = TimeTarget.TO },
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        stringResource(Res.string.settings_reminders_every),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Spacer(Modifier.height(4.dp))
                    // One segment per entry of STEPS, in list order. The entry equal to
                    // stepMinutes is highlighted, and if stepMinutes matches no entry, no segment
                    // appears selected.
                    SingleChoiceSegmentedButtonRow(modifier = fieldModifier) {
                        ReminderTimes.STEPS.forEachIndexed { index, step ->
                            SegmentedButton(
                                selected = step == times.stepMinutes,
                                onClick = {
                                    onChange(
                                        schedule.copy(
                                            times = times.copy(stepMinutes = step),
                                        ),
                                    )
                                },
                                shape =
                                    SegmentedButtonDefaults.itemShape(
                                        index,
                                        ReminderTimes.STEPS.size,
                                    ),
                                label = { Text(stringResource(stepRes(step)), maxLines = 1) },
                            )
                        }
                    }
                    // Only a strictly reversed range is flagged. Equal bounds, for example both
                    // 540, show no warning. The schedule is passed on either way.
                    if (times.toMinute < times.fromMinute) {
                        ErrorText(Res.string.settings_reminders_range_invalid, maxWidth)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(Res.string.settings_reminders_days),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(6.dp))
            // Каждый день недели — отдельная круглая кнопка-переключатель,
            // выбранные дни залиты основным цветом.
            Row(
                modifier = fieldModifier,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Seven circles in enum order, each taking an equal share of the row through
                // weight(1f).
                Weekday.entries.forEach { day ->
                    val selected = day in schedule.days
                    // Each circle toggles its day. A selected day is removed from days and an
                    // unselected one is added, and the resulting days go to onChange in a copied
                    // schedule.
                    Surface(
                        selected = selected,
                        onClick = {
                            onChange(
                                schedule.copy(
                                    days =
                                        if (selected) {
                                            schedule.days - day
                                        } else {
                                            schedule.days + day
                                        },
                                ),
                            )
                        },
                        modifier = Modifier.weight(1f).height(44.dp),
                        shape = CircleShape,
                        color = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
                        contentColor =
                            if (selected) {
                                MaterialTheme.colorScheme.onPrimary
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp,
                        border =
                            if (selected) {
                                // Selected circles are filled with the primary colour and need no
                                // outline. Unselected ones are transparent and get a thin outline
                                // so their shape stays visible.
                                null
                            } else {
                                BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                            },
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(
                                stringResource(day.shortRes),
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                }
            }
            // Empty days only produce this warning. Like the other checks, it does not stop
            // onChange.
            if (schedule.days.isEmpty()) {
                ErrorText(Res.string.settings_reminders_no_days, maxWidth)
            }
            // This copy of the hint is part of the card content. The outer Column adds another
            // copy only while reminders are off.
            ReminderHint(maxWidth)
            // The dialog is composed only while picking is set. Clearing picking removes the
            // dialog together with its picker state, so each opening starts from a freshly
            // computed initial time.
            picking?.let { target ->
                val initial =
                    when (target) {
                        // FROM and TO start at the current bound. The 0 fallback applies only when
                        // times is not an interval.
                        TimeTarget.FROM -> (times as? ReminderTimes.Every)?.fromMinute ?: 0
                        TimeTarget.TO -> (times as? ReminderTimes.Every)?.toMinute ?: 0
                        // ADD proposes one hour after the last time in list order. It falls back
                        // to 1140 when the list is empty or the result would reach 1440. Example:
                        // a last time of 1350 gives 1410. A last time of 1410 gives 1470, which is
                        // not below 1440, so 1140 is used.
                        TimeTarget.ADD ->
                            times.minutesOfDay.lastOrNull()?.let { it + 60 }
                                ?.takeIf { it < MINUTES_PER_DAY } ?: 19 * 60
                    }
                // Confirm clears picking before sending the change. Dismissing only clears picking
                // and leaves the schedule untouched.
                ReminderTimeDialog(
                    initialMinute = initial,
                    onConfirm = { minute ->
                        picking = null
                        val updated =
                            when {
                                // Each target is applied only to the variant it belongs to, and
                                // any other pairing falls to else and resends times unchanged. ADD
                                // builds a new AtTimes from the existing minutes plus the chosen
                                // one.
                                target == TimeTarget.ADD && times is ReminderTimes.AtTimes ->
                                    ReminderTimes.AtTimes(times.minutesOfDay + minute)
                                target == TimeTarget.FROM && times is ReminderTimes.Every ->
                                    times.copy(fromMinute = minute)
                                target == TimeTarget.TO && times is ReminderTimes.Every ->
                                    times.copy(toMinute = minute)
                                else -> times
                            }
                        onChange(schedule.copy(times = updated))
                    },
                    onDismiss = { picking = null },
                )
            }
        }
        // Adds the hint beneath the card only while reminders are disabled, because the other copy
        // lives in the card content.
        if (!schedule.enabled) {
            ReminderHint(maxWidth)
        }
    }
}

/**
 * Builds the card's one-line detail. When disabled, it returns the off text alone. Otherwise it
 * joins a days part and a times part with " · " and drops blank parts. Example: Monday and
 * Wednesday with AtTimes 480 and 1200 give the two short day labels joined by ", ", the separator,
 * then both formatted times.
 */
@Composable
private fun reminderSummary(schedule: ReminderSchedule): String {
    if (!schedule.enabled) {
        return stringResource(Res.string.settings_reminders_off)
    }
    // Рабочие дни — отдельная формулировка, чтобы сводка не перечисляла
    // каждый день по отдельности ("Пн, Вт, …").
    val workdays =
        setOf(
            Weekday.MONDAY,
            Weekday.TUESDAY,
            Weekday.WEDNESDAY,
            Weekday.THURSDAY,
            Weekday.FRIDAY,
        )
    // Days are compared by equality with whole sets. All seven give the every-day label, and
    // exactly Monday to Friday gives the workdays label. Anything else lists short labels in enum
    // order rather than insertion order. Empty days yields an empty string.
    val daysText =
        when (schedule.days) {
            Weekday.entries.toSet() -> stringResource(Res.string.settings_reminders_every_day)
            workdays -> stringResource(Res.string.settings_reminders_workdays)
            else -> Weekday.entries.filter { it in schedule.days }
                .map { stringResource(it.shortRes) }
                .joinToString(", ")
        }
    // Exact times are listed as formatted. An interval fills the summary template with both
    // formatted bounds and the step label, which uses the same 60-minute fallback as the segments.
    val timesText =
        when (val times = schedule.times) {
            is ReminderTimes.AtTimes -> times.minutesOfDay.joinToString(", ") { formatMinuteOfDay(it) }
            is ReminderTimes.Every ->
                stringResource(
                    Res.string.settings_reminders_every_summary,
                    formatMinuteOfDay(times.fromMinute),
                    formatMinuteOfDay(times.toMinute),
                    stringResource(stepRes(times.stepMinutes)),
                )
        }
    // Blank parts are filtered out. Empty days with an interval show only the times part, and
    // empty days with an empty AtTimes give an empty summary.
    return listOf(daysText, timesText).filter { it.isNotBlank() }.joinToString(" · ")
}

/**
 * The hint text, with an 8dp gap above and capped at maxWidth. Both call sites share this one
 * layout.
 */
@Composable
private fun ReminderHint(maxWidth: Dp) {
    Spacer(Modifier.height(8.dp))
    Text(
        stringResource(Res.string.settings_reminders_hint),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.widthIn(max = maxWidth),
    )
}

/**
 * An outlined button with a decorative clock icon (null contentDescription) before the label,
 * which carries the formatted time.
 */
@Composable
private fun TimeButton(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick) {
        Icon(Icons.Rounded.Schedule, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text)
    }
}

/**
 * A small error-coloured message with a 4dp gap above. It only displays and never blocks a change.
 */
@Composable
private fun ErrorText(textRes: StringResource, maxWidth: Dp) {
    Spacer(Modifier.height(4.dp))
    Text(
        stringResource(textRes),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.widthIn(max = maxWidth),
    )
}

/**
 * Диалог выбора времени в 24-часовом формате; [onConfirm] получает
 * выбранное время в минутах от начала суток.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReminderTimeDialog(
    initialMinute: Int,
    onConfirm: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Splits minutes from midnight into hour and minute, for example 1410 into 23 and 30. The
    // state is remembered, so these initial values are read only when the dialog first composes.
    val state =
        rememberTimePickerState(
            initialHour = initialMinute / 60,
            initialMinute = initialMinute % 60,
            is24Hour = true,
        )
    // Confirm rebuilds minutes from the picker, so 7 and 5 give 425. Tapping outside and Cancel
    // both call onDismiss without reporting a time.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(state.hour * 60 + state.minute) }) {
                Text(stringResource(Res.string.dialog_decide))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(Res.string.dialog_cancel)) }
        },
        title = { Text(stringResource(Res.string.settings_reminders_title)) },
        text = { TimePicker(state = state) },
    )
}
