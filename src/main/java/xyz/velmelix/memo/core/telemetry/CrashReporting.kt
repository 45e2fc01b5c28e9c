/*
 * Switches crash reporting on or off based on a configured DSN and the user's saved consent, and
 * picks which reporter to expose: the injected backend or the no-op one. The companion holds one
 * process-wide instance, built by startDefault and read through the static reporter. Reports reach
 * the backend only after start succeeds. setEnabled saves the consent first, then starts or stops
 * the backend so the change applies at once.
 */
package xyz.velmelix.memo.core.telemetry

import xyz.velmelix.memo.core.settings.AppSettingsStore
import xyz.velmelix.memo.core.settings.SettingsKeys
import xyz.velmelix.memo.core.settings.appSettingsStore
import xyz.velmelix.memo.core.telemetry.sentry.SentryCrashBackend

/**
 * Owns the one live [CrashReporter] and its consent.
 *
 * Reads and writes the "privacy.crash_reports" setting through the settings store so the
 * in-app toggle persists like every other preference: absent row reports, "off" stays
 * disabled across restarts.
 *
 * The backend is injected, so this class itself only talks to [CrashReportingBackend].
 */
class CrashReporting internal constructor(
  private val store: AppSettingsStore,
  private val backend: CrashReportingBackend,
  private val config: CrashReportingConfig,
) {

  /** True when the build has a DSN. */
  val isAvailable: Boolean
    get() = config.dsn.isNotBlank()

  /** Current consent. Absent row = enabled: reporting is opt-out, not opt-in. */
  val isEnabled: Boolean
    get() = store.getString(SettingsKeys.CRASH_REPORTS) != OFF

  /** The reporter to hand throwables to. No-op until [start] has run with consent and a DSN. */
  val reporter: CrashReporter
    get() = if (started) backend else NoOpCrashReporter

  /**
   * Volatile so threads reading reporter see the changes that start and setEnabled make.
   */
  @Volatile
  private var started = false

  /** Start the backend if the build has a DSN and the user has not opted out. Idempotent. */
  internal fun start() {
    // Any of these guards returning leaves started false, so reporter keeps handing out the no-op
    // reporter; calls after a successful start also return here.
    if (started || !isAvailable || !isEnabled) return
    backend.start(config)
    // Set only after backend.start returns, so if it throws the instance stays unstarted.
    started = true
  }

  /**
   * Persist a new consent choice and apply it now, without a restart.
   */
  fun setEnabled(enabled: Boolean) {
    // Written before acting, so the choice is kept even if starting the backend throws.
    store.putString(SettingsKeys.CRASH_REPORTS, if (enabled) ON else OFF)
    if (enabled) {
      // start re-reads consent from the store, which now holds on, and still needs a non-blank
      // DSN.
      start()
    } else if (started) {
      // Cleared before the backend stops, so reporter switches to the no-op reporter first.
      started = false
      backend.stop()
    }
  }

  companion object {
    // Raw settings-row values for "privacy.crash_reports".
    private const val ON = "on"
    private const val OFF = "off"

    @Volatile
    private var current: CrashReporting? = null

    /** The live instance once [startDefault] ran, else null. */
    val instance: CrashReporting?
      get() = current

    /** The reporter to use anywhere in the app. No-op until the default boot starts one. */
    val reporter: CrashReporter
      get() = current?.reporter ?: NoOpCrashReporter

    /**
     * Real boot: the build's DSN, the persisted consent, and the packaged environment/release.
     * Safe to call unconditionally — with no DSN or consent it stays inert.
     */
    internal fun startDefault(): CrashReporting {
      // A second boot returns the existing instance instead of building or restarting a backend.
      current?.let { return it }
      val reporting = CrashReporting(
        store = appSettingsStore(),
        backend = SentryCrashBackend(),
        config = CrashReportingConfig(
          dsn = System.getProperty("aprenzo.sentry.dsn") ?: SENTRY_DSN,
          environment = telemetryEnvironment(),
          release = telemetryRelease(),
        ),
      )
      // Published before start, so instance is set even when reporting stays inert.
      current = reporting
      reporting.start()
      return reporting
    }
  }
}

/*
 * Exposes the crash-reporting boot as a top-level function for app startup to call.
 */
/**
 * Boot crash reporting once, from app startup.
 *
 * Delegates to [CrashReporting.startDefault], which is safe to call unconditionally: with no DSN
 * or with the user's consent switched off it stays inert.
 */
fun startCrashReporting() {
  CrashReporting.startDefault()
}
