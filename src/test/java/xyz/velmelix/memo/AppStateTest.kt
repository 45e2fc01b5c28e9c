/*
 * Drives AppState through the same action methods the screens call and checks the fields they
 * change: navigation, set activation and training sessions, notices, persisted settings, simulated
 * updates, incoming text, file import and the testing tools. Each test builds a fresh AppState
 * through appState(). Settings written by one instance are read back by the next, so a test that
 * changes settings also puts them back. A recording UriHandler collects every opened URI so the
 * tests can assert on it.
 */
package xyz.velmelix.memo

import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.platform.UriHandler
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import xyz.velmelix.memo.core.locale.AppLanguage
import xyz.velmelix.memo.core.ui.theme.ThemeMode
import xyz.velmelix.memo.feature.notices.presentation.AppNotice
import xyz.velmelix.memo.feature.update.domain.UpdateSimulation
import xyz.velmelix.memo.feature.update.domain.UpdateStatus
import xyz.velmelix.memo.training.learning.LearningPace
import xyz.velmelix.memo.training.learning.pace
import xyz.velmelix.memo.training.learning.withPace

import xyz.velmelix.memo.training.learning.pacing.PaceAdvice
import xyz.velmelix.memo.training.learning.pacing.PaceReason

/** The shell's jobs, driven through AppState's actions as the screens call them. */
class AppStateTest {
    /**
     * Every URI given to the handler below, in call order. JUnit builds a new test instance for
     * each test, so the list starts empty each time, and the update-notice test expects exactly
     * one entry.
     */
    private val opened = mutableListOf<String>()
    private val uriHandler = object : UriHandler {
        override fun openUri(uri: String) {
            opened += uri
        }
    }

    /**
     * Each call gives a new AppState its own SnackbarHostState, assigned right after construction
     * so that actions reporting through the snackbar have a host.
     */
    private fun appState() = AppState().apply { snackbarHostState = SnackbarHostState() }

    @Test
    fun `the window starts on the dashboard and the navigation goes to each level and back`() {
        val state = appState()
        assertEquals(AppScreen.DASHBOARD, state.screen)
        state.navigate(AppScreen.SETTINGS)
        assertEquals(AppScreen.SETTINGS, state.screen)
        // openSet(null) switches to SETS with the set detail open, even when called from SETTINGS.
        state.openSet(null)
        assertEquals(AppScreen.SETS, state.screen)
        assertTrue(state.setDetailOpen)
        // The first back only closes the set detail. The second leaves SETS for the dashboard
        // rather than returning to SETTINGS, so back does not replay the navigation history.
        state.back(itemDetailsOpen = false)
        assertFalse(state.setDetailOpen)
        state.back(itemDetailsOpen = false)
        assertEquals(AppScreen.DASHBOARD, state.screen)
    }

    @Test
    fun `the dashboard loads the demo, activates a recent set and runs a session`() {
        val state = appState()
        state.loadDemo()
        assertEquals("default", state.activeSetId)
        assertTrue(state.items.any { it.setId == "default" })

        val other = state.learning.createSet("Other")
        // The set is created through learning directly, so reloadSets must run before activateSet
        // for AppState's own list to contain it.
        state.reloadSets()
        state.activateSet(other.id)
        assertEquals(other.id, state.activeSetId)
        // activateSet records the id of the set it replaced in setSwitch. selectSet then makes the
        // demo set active again before the session starts.
        assertEquals("default", state.setSwitch?.previousSetId)
        state.selectSet("default")

        state.startSession()
        assertEquals(AppScreen.TRAINING, state.screen)
        // closeTraining raises syncRequests by exactly one, so a finished session asks for one
        // sync.
        val requests = state.syncRequests
        state.closeTraining()
        assertEquals(AppScreen.DASHBOARD, state.screen)
        assertEquals(requests + 1, state.syncRequests)
    }

    @Test
    fun `the notices apply and undo a pace suggestion, open the update and the inbox`() {
        val state = appState()
        // Resetting first puts the pace at NORMAL, whatever earlier tests stored, and the undo
        // assertion below depends on that.
        state.resetSettings()
        val advice = PaceAdvice(LearningPace.EASY, PaceReason.REVIEWS_PILE_UP)
        // Opening a pace suggestion applies its pace at once and keeps a paceSwitch that
        // undoPaceSwitch turns back to the previous pace.
        openNotice(state, uriHandler, AppNotice.PaceSuggestion(advice))
        assertEquals(LearningPace.EASY, state.learningSettings.current.pace)
        val switch = assertNotNull(state.paceSwitch)
        state.undoPaceSwitch(switch)
        assertEquals(LearningPace.NORMAL, state.learningSettings.current.pace)

        state.updates.simulate(UpdateSimulation.SOFT)
        openNotice(state, uriHandler, AppNotice.Update(state.updates.status))
        // An update notice opens updateUrl through the UriHandler. simulate(NONE) afterwards
        // clears the update for the rest of the test.
        assertEquals(listOf(state.updates.updateUrl), opened)
        state.updates.simulate(UpdateSimulation.NONE)

        // An InboxWaiting notice for the active set shows the inbox fill dialog.
        openNotice(state, uriHandler, AppNotice.InboxWaiting(state.activeSetId, null, 1))
        assertTrue(state.showInboxFill)
    }

    @Test
    fun `settings are still set after a restart and reset all restores them`() {
        val state = appState()
        state.changeLanguage(AppLanguage.SPANISH)
        state.changeTheme(ThemeMode.DARK)
        state.changeUsageStats(true)
        state.changeLearningSettings(state.learningSettings.current.withPace(LearningPace.INTENSIVE))
        // restarted is a second AppState, so every value below is read back from storage, not
        // taken from the first instance.
        val restarted = appState()
        assertEquals(AppLanguage.SPANISH, restarted.appLanguage)
        assertEquals(ThemeMode.DARK, restarted.themeMode)
        assertTrue(restarted.usageStatsEnabled)
        // Switching usage stats on also answers the question, which stays hidden after a restart.
        assertFalse(restarted.showUsageStatsQuestion)
        assertEquals(LearningPace.INTENSIVE, restarted.learningSettings.current.pace)

        restarted.resetSettings()
        val again = appState()
        assertEquals(AppLanguage.SYSTEM, again.appLanguage)
        assertEquals(ThemeMode.SYSTEM, again.themeMode)
        assertEquals(LearningPace.NORMAL, again.learningSettings.current.pace)
        // Stored settings outlive each AppState, as the restart above shows. Switching usage stats
        // off here leaves the store with them off for whatever runs next.
        again.changeUsageStats(false)

    }

    @Test
    fun `a simulated update shows the banner until later, and the hard one pauses sync`() {
        // Only the updates object is used, and each simulate call replaces its status. snooze
        // hides the banner while the status stays Available. HARD makes blocksSync true and NONE
        // clears it.
        val updates = appState().updates
        updates.simulate(UpdateSimulation.SOFT)
        assertTrue(updates.status is UpdateStatus.Available)
        assertTrue(updates.bannerVisible)
        updates.snooze()
        assertFalse(updates.bannerVisible)
        updates.simulate(UpdateSimulation.HARD)
        assertTrue(updates.blocksSync)
        updates.simulate(UpdateSimulation.NONE)
        assertFalse(updates.blocksSync)
    }

    @Test
    fun `incoming text stages one word in the inbox and opens the paste dialog for a list`() {
        val state = appState()
        val before = state.inbox.size
        // A single word is staged straight into the inbox and sets pastedBatch. Text with several
        // lines of the form "front - back" opens the paste list dialog.
        state.takeIncomingText("Fernweh")
        assertEquals(before + 1, state.inbox.size)
        assertNotNull(state.pastedBatch)
        state.takeIncomingText("der Hund - the dog\ndie Katze - the cat")
        assertTrue(state.showPasteList)
    }

    @Test
    fun `a dropped file opens the import named after it and the import adds its words`() {
        // The file name gives the proposed set name: "Kitchen_words.txt" becomes "Kitchen words",
        // with the extension dropped and the underscore turned into a space.
        val dir = Files.createTempDirectory("import")
        val file = dir.resolve("Kitchen_words.txt")
        // Each line holds type, front and back separated by pipes, so two lines give two items.
        Files.writeString(file, "word|der Löffel|the spoon\nword|die Gabel|the fork\n")
        val state = appState()
        state.openImportFile(file.toString())
        assertTrue(state.showImportDialog)
        assertEquals("Kitchen words", state.importSetName)
        // isJson = false reads the file as this line format. The dialog closes, and the set named
        // after the file holds both items.
        state.importFile(isJson = false)
        assertFalse(state.showImportDialog)
        val set = assertNotNull(state.sets.firstOrNull { it.name == "Kitchen words" })
        assertEquals(2, state.items.count { it.setId == set.id })
    }

    @Test
    fun `the testing tools simulate a return and make reviews due`() {
        val state = appState()
        // simulateReturn mirrors its flag in AppState.returnSimulated and in the learning layer.
        state.simulateReturn(true)
        assertTrue(state.returnSimulated)
        assertTrue(state.learning.isReturnSimulated())
        state.simulateReturn(false)
        assertFalse(state.learning.isReturnSimulated())
        // statusMessage is cleared first, so the assertion after makeReviewsDue shows that the
        // call itself posted a message.
        state.statusMessage = null
        state.makeReviewsDue()
        assertNotNull(state.statusMessage)
        state.simulatePaceAdvice(PaceReason.GOING_EASY)
        assertEquals(PaceReason.GOING_EASY, state.learning.getSimulatedPaceAdvice())
        // Passing null ends the pace simulation in AppState.
        state.simulatePaceAdvice(null)
        assertNull(state.paceSimulation)
    }
}
