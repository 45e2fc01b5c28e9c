/*
 * Delivers reminders on desktop: apply cancels any pending timer task, finds the next slot from
 * the schedule and the local clock, and arms a one-shot task on a daemon timer. When it fires, the
 * task posts a tray message to the AWT event thread and calls apply again to arm the following
 * slot, so at most one task is pending. apply and dispose are synchronized on the instance and
 * share the task, tray icon and disposed flag. Tray clicks are counted through ReminderOpens.
 */
package xyz.velmelix.memo.core.reminders

import java.awt.Color
import java.awt.Image
import java.awt.RenderingHints
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Timer
import java.util.TimerTask

import javax.imageio.ImageIO

/**
 * Schedules the nearest reminder on the JVM timer and shows it as a tray
 * notification.
 *
 * The tray icon is created on first use and reused for every later message.
 */
internal class DesktopReminderScheduler : ReminderScheduler {
    /**
     * Daemon thread, so a pending reminder does not keep the JVM alive at exit.
     */
    private val timer = Timer("aprenzo-reminders", true)
    private var task: TimerTask? = null
    private var trayIcon: TrayIcon? = null
    private var disposed = false

    override suspend fun ensurePermission(): Boolean = SystemTray.isSupported()

    @Synchronized
    override fun apply(
        schedule: ReminderSchedule,
        texts: ReminderTexts,
    ) {
        // Cancelling first means a new schedule always replaces the old one, even when it has no
        // next slot or the scheduler is disposed.
        task?.cancel()
        task = null
        if (disposed) return
        val zone = ZoneId.systemDefault()
        val now = LocalDateTime.now(zone)
        // At Tuesday 09:30 this passes todayIso 2 and nowMinuteOfDay 570; a null result means no
        // upcoming slot, and apply returns with nothing armed.
        val delay =
            schedule.minutesUntilNext(
                todayIso = now.dayOfWeek.value,
                nowMinuteOfDay = now.hour * 60 + now.minute,
            ) ?: return

        // Epoch millis of the next slot.
        val slotMillis =
            now
                .truncatedTo(ChronoUnit.MINUTES)
                .plusMinutes(delay.toLong())
                .atZone(zone)
                .toInstant()
                .toEpochMilli()
        fun fire() {
            // Show on the EDT, then schedule the following slot.
            java.awt.EventQueue.invokeLater { show(texts) }
            // Runs on the timer thread and re-enters the synchronized apply, which replaces the
            // task that just fired.
            apply(schedule, texts)
        }
        task =
            object : TimerTask() {
                override fun run() = fire()
            }.also {
                // Seconds are dropped before adding the delay, so at 09:30:45 a delay of 30
                // targets 10:00:00; a slot already passed is clamped to run at once.
                timer.schedule(
                    it,
                    maxOf(0L, slotMillis - System.currentTimeMillis()),
                )
            }
    }

    private fun show(texts: ReminderTexts) {
        if (!SystemTray.isSupported()) return
        val icon =
            trayIcon ?: run {
                val created =
                    TrayIcon(trayImage(), texts.title).apply {
                        isImageAutoSize = true
                        // Every tray click bumps the pending count in ReminderOpens.
                        addActionListener { ReminderOpens.opened() }
                    }
                // If the tray refuses the icon, nothing is cached or shown, so the next reminder
                // tries again.
                try {
                    SystemTray.getSystemTray().add(created)
                } catch (_: Throwable) {
                    return
                }
                trayIcon = created
                created
            }
        // The title carries the current time.
        icon.displayMessage(texts.titleAt(System.currentTimeMillis()), texts.body, TrayIcon.MessageType.INFO)
    }

    @Synchronized
    fun dispose() {
        // Set before the timer is cancelled, so an apply arriving afterwards returns before
        // touching the cancelled timer.
        disposed = true
        timer.cancel()
        trayIcon?.let {
            // Removal is posted to the event thread, where show adds the icon.
            java.awt.EventQueue.invokeLater {
                try {
                    SystemTray.getSystemTray().remove(it)
                } catch (_: Throwable) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Uses the bundled tray image when the resource exists, otherwise a drawn fallback.
     */
    private fun trayImage(): Image =
        DesktopReminderScheduler::class.java
            .getResource("/aprenzo-tray.png")
            ?.let { ImageIO.read(it) }
            ?: fallbackImage()

    /**
     * A 32 by 32 antialiased filled circle on a transparent background.
     */
    private fun fallbackImage(): BufferedImage {
        val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        graphics.color = Color(0x5B3BFF)
        graphics.fillOval(0, 0, 32, 32)
        graphics.dispose()
        return image
    }
}
