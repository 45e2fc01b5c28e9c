/*
 * Runs the set list and SetScreenModel over an in-memory store and a LearningService with default
 * settings and a fixed clock. The model reads and saves items through repository lambdas and
 * reports set changes to a counter. ui() rebuilds the screen state from the model and service on
 * each call, so each assertion sees the effects of the calls before it. It covers listing and
 * filtering sets, item add and edit, suspend and delete with undo, item details from a review log,
 * and rename, language, reset and delete of a set.
 */
package xyz.velmelix.memo.feature.sets.presentation

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.data.InMemoryMemoRepository
import xyz.velmelix.memo.training.learning.Grade
import xyz.velmelix.memo.training.learning.LearningService
import xyz.velmelix.memo.training.learning.LearningSet
import xyz.velmelix.memo.training.learning.LearningSettings
import xyz.velmelix.memo.training.learning.LearningSettingsProvider
import xyz.velmelix.memo.training.learning.LearningState
import xyz.velmelix.memo.training.learning.ReviewLogEntry
import xyz.velmelix.memo.training.learning.TrainingMode
import xyz.velmelix.memo.training.stableItemId

/** The set list and the set screen over an in-memory store, as AppState wires SetScreenModel. */
class SetScreenModelTest {
    /**
     * now is day 40 in milliseconds (86,400,000 per day), so a review one day earlier is still a
     * positive time.
     */
    private val now = 40 * 86_400_000L
    private val repository = InMemoryMemoRepository()
    /**
     * Every set gets default LearningSettings.
     */
    private val learning = LearningService(repository, object : LearningSettingsProvider {
        override fun settingsFor(setId: String?) = LearningSettings()
    }, { now })
    /**
     * Counts set-change callbacks; rename and language change make it 2 by the end of the set
     * screen test.
     */
    private var setsChanged = 0
    private val model = SetScreenModel(learning, { repository.loadItems() }, { repository.saveItems(it) }, { setsChanged++ })

    private fun item(front: String, back: String, setId: String) =
        LearningItem(stableItemId(LearningItemType.WORD, front, back), LearningItemType.WORD, front, back, setId = setId)

    private fun ui(): SetUiState {
        val set = model.currentSet()
        return buildSetUiState(set, learning.sets(), learning.activeSetId, model.setItems(), learning.progress(), now, model.state.filter, model.state.query)
    }

    @Test
    fun listsSetsAndSearchesThem() {
        // Seven sets are created besides the default set.
        val sets = (1..7).map { learning.createSet("Set $it") }
        repository.saveItems(listOf(item("Hund", "dog", sets[2].id)))
        learning.setActiveSet(sets[4].id)
        val list = buildSetList(repository.loadItems(), learning.sets(), learning.activeSetId, learning.progress(), learning.setActivity(), now)
        // The active set, Set 5, comes first in the list.
        assertEquals(sets[4].id, list.first().id)
        assertEquals(1, list.single { it.id == sets[2].id }.itemCount)
        // The query " set 3 " is trimmed and matched without case. The default set is found
        // through the title passed as the third argument.
        assertEquals(listOf("Set 3"), filterSets(list, " set 3 ", "My words").map { it.title })
        assertEquals(listOf("default"), filterSets(list, "my", "My words").map { it.id })
    }

    @Test
    fun runsTheSetScreen() {
        val tiere = learning.createSet("Tiere")
        repository.saveItems(listOf(item("Hund", "dog", tiere.id), item("Katze", "cat", tiere.id), item("Haus", "house", "default")))
        model.open(tiere.id)
        // Search ignores case: "KAT" finds Katze; the empty search clears it.
        model.search("KAT")
        assertEquals(listOf("Katze"), ui().rows.map { it.front })
        model.search("")

        // Add, then edit: the edit keeps the learn-soon mark.
        model.openAdd()
        model.updateForm(ItemForm().withFront("Maus").withBack("mouse").copy(addAnother = false))
        model.saveForm()
        // learnSoonAt is set directly in the store, so the following edit can be checked to keep
        // it.
        repository.saveItems(repository.loadItems().map { if (it.front == "Maus") it.copy(learnSoonAt = 5L) else it })
        // The item is opened by the id derived from its front and back, and the edit keeps
        // learnSoonAt 5 and the set while changing the back to mice.
        model.openEdit(item("Maus", "mouse", tiere.id).id)
        model.updateForm((model.state.dialog as SetDialog.Editor).form.withBack("mice"))
        model.saveForm()
        val maus = repository.loadItems().single { it.front == "Maus" }
        assertEquals(Triple("mice", 5L, tiere.id), Triple(maus.back, maus.learnSoonAt, maus.setId))
        model.openAdd()
        // "hund"/"Dog" differ from Hund/dog only in case and are rejected as DUPLICATE, with the
        // editor still open.
        model.updateForm(ItemForm().withFront("hund").withBack("Dog"))
        model.saveForm()
        assertEquals(ItemFormError.DUPLICATE, (model.state.dialog as SetDialog.Editor).form.error)
        model.dismissDialog()

        // Suspend and delete, each with undo; the filter follows the state.
        val hund = item("Hund", "dog", tiere.id).id
        // Suspending shows Hund under the SUSPENDED filter; undo unsuspends it, so the same filter
        // lists nothing.
        model.toggleSuspend(hund)
        model.selectFilter(ItemFilter.SUSPENDED)
        assertEquals(listOf("Hund"), ui().rows.map { it.front })
        model.undo()
        assertEquals(0, ui().rows.size)
        model.selectFilter(ItemFilter.ALL)
        // Deleting drops the total from 3 to 2 with an undoable message, and undo restores Hund.
        model.deleteItem(hund)
        assertEquals(2, ui().stats.total)
        assertTrue(model.state.message!!.undoable)
        model.undo()
        assertEquals(listOf("Hund", "Katze", "Maus"), ui().rows.map { it.front })

        // Item details read the review log.
        val log = listOf(ReviewLogEntry(hund, now - 86_400_000L, TrainingMode.WRITE_TRANSLATION, Grade.GOOD, LearningState.NEW, null, 10.0), ReviewLogEntry(hund, now, TrainingMode.FLASHCARDS, Grade.AGAIN, LearningState.LEARNING, 1, -5.0))
        val details = buildItemDetails(repository.loadItems().first(), learning.progress()[hund], log, learning.settings, now)
        assertEquals(Triple(2, 1, 2), Triple(details.answers, details.correctAnswers, details.answerDays))
        assertEquals(listOf(Grade.AGAIN, Grade.GOOD), details.history.map { it.grade })

        // Rename (a taken name stays in the dialog), language, reset, delete.
        model.openRename()
        // The default set is renamed to "My words" behind the dialog, so confirming "my words" is
        // refused as DUPLICATE despite the case difference.
        model.updateRename("my words")
        learning.renameSet("default", "My words")
        model.confirmRename()
        assertEquals(SetDialog.Rename("my words", xyz.velmelix.memo.training.learning.RenameSetResult.DUPLICATE), model.state.dialog)
        model.updateRename("Animals")
        model.confirmRename()
        model.openLanguage()
        model.selectLanguage("de-DE")
        model.confirmLanguage()
        assertEquals(Triple("Animals", "de-DE", 2), Triple(ui().title, ui().language, setsChanged))
        // Hund is suspended before the reset, and the reset clears its progress anyway.
        learning.suspend(hund)
        model.openResetProgress()
        model.confirmResetProgress()
        assertNull(learning.progress()[hund])
        learning.setActiveSet(tiere.id)
        model.openDeleteSet()
        // While tiere is active, the next active set is default; deleting tiere removes its items,
        // leaving only Haus.
        assertEquals("default", model.nextActiveSet()?.id)
        model.confirmDeleteSet()
        assertEquals(listOf("default"), learning.sets().map(LearningSet::id))
        assertEquals("default" to listOf("Haus"), learning.activeSetId to repository.loadItems().map { it.front })
    }
}
