/*
 * Exercises the adding models (paste list, AI prompt form, quick add, inbox fill and capture) over
 * an in-memory memo store and inbox, sharing one ItemAdder. The mutable items list is the shared
 * state. add hands it to the adder and replaces it with the batch result, and undo swaps in the
 * list the adder returns, so each step sees earlier changes. PasteEnvironment reads items through
 * a lambda, so the models also see the list as it changes.
 */
package xyz.velmelix.memo.feature.adding.presentation

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import xyz.velmelix.memo.feature.adding.IncomingText
import xyz.velmelix.memo.feature.adding.data.InMemoryInboxRepository
import xyz.velmelix.memo.feature.adding.domain.AddChanges
import xyz.velmelix.memo.feature.adding.domain.AddedBatch
import xyz.velmelix.memo.feature.adding.domain.CefrLevel
import xyz.velmelix.memo.feature.adding.domain.Delimiter
import xyz.velmelix.memo.feature.adding.domain.InboxDraft
import xyz.velmelix.memo.feature.adding.domain.ItemAdder
import xyz.velmelix.memo.feature.adding.domain.ParseFormat
import xyz.velmelix.memo.feature.adding.domain.ParsedRow
import xyz.velmelix.memo.feature.adding.domain.RowStatus
import xyz.velmelix.memo.feature.adding.domain.buildAddChanges
import xyz.velmelix.memo.feature.adding.domain.edited
import xyz.velmelix.memo.feature.adding.domain.parseQuickAddLine
import xyz.velmelix.memo.feature.adding.domain.planRows
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.data.InMemoryMemoRepository
import xyz.velmelix.memo.training.stableItemId

/** The adding models wired over in-memory stores as AppState wires them. */
class AddingTest {
    private val repository = InMemoryMemoRepository()
    private val inbox = InMemoryInboxRepository()
    private var ids = 0
    /**
     * The clock is fixed at 1000 and new ids count up as e1, e2, and so on, so learnSoonAt values
     * are predictable; quick add expects 1_000L.
     */
    private val adder = ItemAdder(repository, inbox, clock = { 1_000L }, newId = { "e${++ids}" })
    /**
     * Hund starts in set de, and Haus and Maus start in set other; add and undo reassign this
     * list.
     */
    private var items = listOf(item("Hund", "dog", "de"), item("Haus", "house", "other"), item("Maus", "mouse", "other"))
    /**
     * The environment's id predicate is false only for Haus. In the paste test this is what makes
     * Haus InOtherSet while Maus, also in set other, is MoveFromSet.
     */
    private val trained = setOf(items[1].id)
    /**
     * Maps set ids to language tags; a set missing here, such as other, has no language.
     */
    private val languages = mapOf("de" to "de-DE", "uk" to "uk-UA")
    private val env = PasteEnvironment({ items }, { id -> id !in trained }, { languages[it] })

    private fun item(front: String, back: String, setId: String) =
        LearningItem(stableItemId(LearningItemType.WORD, front, back), LearningItemType.WORD, front, back, setId = setId)

    /**
     * Sends every change through the adder and keeps its resulting items, so later lookups and
     * undo work on the updated list.
     */
    private fun add(changes: AddChanges, learnSoon: Boolean = true): AddedBatch =
        adder.add(items, changes, learnSoon).also { items = it.items }

    @Test
    fun pastesAListIntoANewSetAndUndoesIt() {
        val model = PasteListModel(env)
        model.open(PasteTarget.Existing("de"))
        // The lines carry the list markers "1.", "-" and "•", which the parsed fronts leave out.
        // Vogel has no translation, and "Hund — hound" repeats a front already in set de.
        model.changeText("1. Katze — cat\n- Maus — mouse\n• Haus — house\nVogel\nHund — hound")
        model.next()
        with(model.state) {
            assertEquals(Delimiter.EM_DASH to PasteStep.PREVIEW, delimiter to step)
            assertEquals(listOf("Katze", "Maus", "Haus", "Vogel", "Hund"), rows.map { it.row.front })
            // Katze is New, Maus moves from set other, Haus is reported in its other set, and
            // Vogel goes to the Inbox; Hund, already in target set de, merges translations.
            assertEquals(listOf(RowStatus.New, RowStatus.MoveFromSet(items[2]), RowStatus.InOtherSet(items[1]), RowStatus.ToInbox), rows.take(4).map { it.status })
            assertTrue(rows[4].status is RowStatus.MergeTranslations)
            // new 1 is Katze, moved 1 is Maus, inbox 1 is Vogel, and skipped 2 covers the two
            // remaining rows.
            assertEquals(PasteCounts(new = 1, moved = 1, inbox = 1, skipped = 2), counts)
        }
        // The back "cat,  kitty" has a double space; the later assertion shows it stored as "cat,
        // kitty".
        model.edit(0, "Katze", "cat,  kitty", null)
        // Turning row 3 (Vogel) off keeps it out of the Inbox; the inbox count disappears and the
        // Inbox stays empty after adding.
        model.toggle(3)
        // With a new set as target, Hund no longer merges into de and is added to tiere instead.
        // That gives new 2 (Katze, Hund), moved 1 (Maus) and skipped 2.
        model.changeTarget(PasteTarget.NewSet("Tiere"))
        // learnSoon false leaves every added item without learnSoonAt, as the assertion after
        // adding checks.
        model.changeLearnSoon(false)
        assertEquals(PasteCounts(new = 2, moved = 1, skipped = 2), model.state.counts)
        val batch = add(model.state.changesFor("tiere"), model.state.learnSoon)
        assertEquals(
            listOf("Hund" to "de", "Haus" to "other", "Maus" to "tiere", "Katze" to "tiere", "Hund" to "tiere"),
            items.map { it.front to it.setId },
        )
        assertEquals(listOf("cat, kitty"), items.filter { it.front == "Katze" }.map { it.back })
        assertTrue(items.all { it.learnSoonAt == null } && inbox.loadInbox().isEmpty())
        // Undoing the batch removes the two tiere items and moves Maus back to other, restoring
        // the starting three.
        items = adder.undo(items, batch)
        assertEquals(listOf("Hund" to "de", "Haus" to "other", "Maus" to "other"), items.map { it.front to it.setId })
    }

    @Test
    fun suggestsFrenchForAListWhoseWordsHaveACircumflexO() {
        val model = PasteListModel(env)
        // open takes initial text as well as a target; the suggestion comes from the pasted words
        // alone, since a new set has no language.
        model.open(PasteTarget.NewSet("Mots"), "hôtel — hotel\ngarçon — boy\ntôt — early")
        assertEquals("fr-FR", model.state.suggestedLanguage)
    }

    @Test
    fun swapsColumnsByTheSetLanguage() {
        val model = PasteListModel(env)
        // For set uk (uk-UA) the Cyrillic second column becomes the front. autoSwapped marks that
        // swap, the third column is the example, and "tag1; tag2" splits into two tags.
        model.open(PasteTarget.Existing("uk"), "dog\tсобака\tприклад\ttag1; tag2\ncat\tкіт")
        assertEquals(listOf("собака", "кіт"), model.state.rows.map { it.row.front })
        assertEquals(Triple(true, true, setOf("tag1", "tag2")), Triple(model.state.swapped, model.state.autoSwapped, model.state.rows[0].row.tags))
        model.swapColumns()
        assertEquals(listOf("dog", "cat"), model.state.rows.map { it.row.front })
        // With semicolon as delimiter the first line splits only at "; ", so its back is "tag2".
        // The second line has no semicolon and gets no back.
        model.changeDelimiter(Delimiter.SEMICOLON)
        assertEquals(listOf("tag2", null), model.state.rows.map { it.row.back })
    }

    @Test
    fun generatesWithAiAndPastesTheAnswer() {
        // The topic "  Tiere " is trimmed to "Tiere" when it becomes the new set's title, and
        // defaultTranslationTag("uk") makes the prompt name Ukrainian as the back language.
        val form = GenerateWithAiState("de-DE", defaultTranslationTag("uk"), topic = "  Tiere ", level = CefrLevel.A2)
        val prompt = form.prompt()!!
        assertTrue("German, de-DE" in prompt && "Translation language (back): Ukrainian" in prompt && "Level: A2" in prompt)
        // The answer is JSON inside a fenced json block; the second item's empty example loads as
        // null.
        val answer = "```json\n{\"language\":\"de-DE\",\"items\":[{\"type\":\"WORD\",\"front\":\"Katze\",\"back\":\"кіт\",\"example\":\"Die Katze schläft.\",\"tags\":[\"tiere\",\"a2\"]}," +
            "{\"type\":\"PHRASE\",\"front\":\"Guten Tag\",\"back\":\"добрий день\",\"example\":\"\",\"tags\":[\"tiere\"]}]}\n```"
        val model = PasteListModel(env)
        model.open(form.pasteTarget("New set"), answer)
        with(model.state) {
            assertEquals(PasteTarget.NewSet("Tiere"), target)
            // JSON input fixes the format, so no delimiter can be chosen.
            assertEquals(ParseFormat.JSON to false, format to canChooseDelimiter)
            assertEquals(listOf("Katze", "Guten Tag"), rows.map { it.row.front })
            assertEquals(setOf("tiere", "a2") to null, rows[0].row.tags to rows[1].row.example)
            assertEquals("de-DE", languageToApply)
        }
        // The prompt is null when the studied and translation languages are the same tag.
        assertNull(form.copy(studiedTag = "en-US", translationTag = "en-US").prompt())
    }

    @Test
    fun quickAddsMergesAndUndoes() {
        // The add and undo callbacks update items as AppState would, so the hints see each earlier
        // submit.
        val model = QuickAddModel(env, { add(it) }, { items = adder.undo(items, it) })
        model.open("de")
        // With the default learnSoon, the added Katze gets learnSoonAt from the fixed clock, 1000.
        model.changeText("Katze - cat")
        model.submit()
        assertEquals("Katze" to 1_000L, items.last().front to items.last().learnSoonAt)
        // "hund = hound" uses "=" and lower case yet matches Hund in set de. It adds nothing and
        // offers a merge, which appends the translation as "dog, hound".
        model.changeText("hund = hound")
        model.submit()
        assertEquals(QuickAddHint.AlreadyInSet("Hund", canMerge = true), model.state.hint)
        model.mergeTranslations()
        assertEquals("dog, hound", items.first { it.front == "Hund" }.back)
        model.changeText("Haus - house")
        model.submit()
        // Haus exists only in set other, so submit shows that set's id as a hint instead of
        // adding.
        assertEquals(QuickAddHint.InOtherSet("other"), model.state.hint)
        model.changeText("Vogel")
        model.submit()
        // recent lists newest first: Vogel went to the Inbox, then the Hund merge, then Katze. The
        // Haus hint added no entry.
        assertEquals(listOf(true, false, false), model.state.recent.map { it.toInbox })
        // Undoing every recent entry removes Katze, restores Hund's back to dog and clears Vogel
        // from the Inbox.
        model.state.recent.forEach(model::undo)
        assertEquals(listOf("Hund" to "dog", "Haus" to "house", "Maus" to "mouse"), items.map { it.front to it.back })
        assertTrue(inbox.loadInbox().isEmpty() && model.state.recent.isEmpty())
    }

    @Test
    fun fillsTheInboxAndTakesIncomingText() {
        // AppState.takeIncomingText: one word without a translation becomes an Inbox draft.
        IncomingText.offer("  ")
        // take must return the Vogel text, not the blank offer, or the single-line parse would be
        // null and !! would throw; take also consumes it, so the next take is null.
        IncomingText.offer("Vogel\n")
        val word = IncomingText.take()!!.lines().filter { it.isNotBlank() }.singleOrNull()?.let { parseQuickAddLine(it) }!!
        assertNull(word.back)
        // Puts three untranslated drafts for set de into the Inbox: Vogel, Baum and Ast.
        add(AddChanges(emptyList(), emptyList(), emptyList(), listOf(InboxDraft("de", word.front, null), InboxDraft("de", "Baum", null), InboxDraft("de", "Ast", null))))
        assertNull(IncomingText.take())
        // More than one line opens the paste list on the text.
        val paste = PasteListModel(env).apply { open(PasteTarget.Existing("de"), "Katze - cat\nFisch - fish") }
        assertEquals(2, paste.state.counts.new)

        // AppState.fillInboxEntry plans the translated entry against the set and adds it.
        val model = InboxFillModel(
            fill = { entry, back, type ->
                val row = ParsedRow(1, entry.front, back, entry.example, type).edited()
                val planned = planRows(listOf(row), items, entry.setId) { true }
                add(buildAddChanges(planned, entry.setId) { true }.copy(inbox = emptyList()))
                inbox.delete(listOf(entry.id))
                true
            },
            delete = { inbox.delete(listOf(it.id)) },
            restore = { inbox.save(listOf(it)) },
        )
        // Starts at Vogel: save adds it with back bird and deletes its draft, later skips Baum,
        // and delete removes Ast. undoDelete then brings Ast back after Baum, leaving Ast current
        // at position 3.
        model.open("de", inbox.loadInbox())
        model.changeTranslation("bird")
        model.save()
        model.later()
        model.delete()
        assertEquals(listOf("Baum"), inbox.loadInbox().map { it.front })
        model.undoDelete()
        assertEquals(listOf("Baum", "Ast"), inbox.loadInbox().map { it.front })
        assertEquals(Triple("Ast", 3, "bird"), Triple(model.state.current?.front, model.state.position, items.last().back))
    }

    @Test
    fun capturesAWordFromASentence() {
        // CaptureApp: a long text offers its words; the picked ones become the front, the sentence
        // the example, and Save adds the item through the adder.
        var capture = captureState("„Der kleine Hund schläft heute im warmen Haus.“", "de", source = "clipboard")
        assertEquals(listOf("Der", "kleine", "Hund", "schläft", "heute", "im", "warmen", "Haus"), capture.words)
        // Hund is picked before kleine, yet the front reads "kleine Hund", so the front follows
        // sentence order, not pick order.
        capture = capture.toggledWord(2).toggledWord(1).copy(translation = "little dog")
        val plan = capture.plan(env) as QuickAddPlan.Add
        add(plan.changes)
        assertEquals(Triple("kleine Hund", "little dog", capture.text), items.last().let { Triple(it.front, it.back, it.example) })
        // A short text is the front itself; a known word gives a hint, and merging adds the translation.
        val known = captureState(" Hund! ", "de").copy(translation = "hound")
        assertEquals(QuickAddPlan.Hint(QuickAddHint.AlreadyInSet("Hund", canMerge = true)), known.plan(env))
        add((known.plan(env, merge = true) as QuickAddPlan.Add).changes)
        assertEquals("dog, hound", items.first().back)
        // Without a translation the capture goes to the Inbox with its source.
        add((captureState("Vogel", "de", source = "web").plan(env) as QuickAddPlan.Add).changes)
        assertEquals(listOf("Vogel" to "web"), inbox.loadInbox().map { it.front to it.source })
    }
}
