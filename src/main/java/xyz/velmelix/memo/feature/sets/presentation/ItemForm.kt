/*
 * Keeps the add/edit-item form as immutable state: each with-method returns an updated copy, and
 * validate turns it into either a ready LearningItem or the same form carrying an inline error.
 * New forms re-guess the type from each front edit until the user picks one, while edit starts
 * from a stored item with its type already fixed.
 */
package xyz.velmelix.memo.feature.sets.presentation

import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.stableItemId
import xyz.velmelix.memo.training.learning.ItemText

/**
 * The add/edit-item form as plain data: save validation lives here, behind pure
 * functions, so it can be unit-tested outside the UI.
 *
 * A new item gets its id from [stableItemId]; an edited item keeps its id.
 */
data class ItemForm(
    val editingId: String? = null,
    val type: LearningItemType = LearningItemType.WORD,
    val typePicked: Boolean = false,     // once picked by the user, auto-guessing stops
    val front: String = "",
    val back: String = "",
    val example: String = "",
    val addAnother: Boolean = true,
    // Inline validation/duplicate error.
    val error: ItemFormError? = null,
) {
    val isNew: Boolean get() = editingId == null

    /** Typing front: guess the type, hide a stale field error. */
    fun withFront(value: String): ItemForm = copy(
        front = value,
        type = if (typePicked) type else guessType(value),
        error = if (error == ItemFormError.EMPTY_FRONT || error == ItemFormError.DUPLICATE) null else error,
    )

    /**
     * Editing the back clears only a back-empty or duplicate error; an empty-front error stays
     * until the front changes.
     */
    fun withBack(value: String): ItemForm = copy(
        back = value,
        error = if (error == ItemFormError.EMPTY_BACK || error == ItemFormError.DUPLICATE) null else error,
    )

    /**
     * An explicit pick sets typePicked, so later withFront calls no longer overwrite the type.
     */
    fun withType(value: LearningItemType): ItemForm = copy(type = value, typePicked = true)

    /** Validate and build the item to persist. */
    fun validate(setId: String, setItems: List<LearningItem>): Result {
        val f = front.trim()
        val b = back.trim()
        // Front is checked first, so with both fields blank only EMPTY_FRONT is reported.
        if (f.isEmpty()) return Result.Invalid(copy(error = ItemFormError.EMPTY_FRONT))
        if (b.isEmpty()) return Result.Invalid(copy(error = ItemFormError.EMPTY_BACK))
        // Edits keep their id; new items derive it from the type and the trimmed texts.
        val id = editingId ?: stableItemId(type, f, b)
        // Tags and the learn-soon mark are carried over from the stored item being edited; a new
        // item gets none.
        val candidate = LearningItem(
            id = id,
            type = type,
            front = f,
            back = b,
            example = example.trim().takeIf { it.isNotEmpty() },
            tags = setItems.firstOrNull { it.id == editingId }?.tags ?: emptySet(),
            setId = setId,
            learnSoonAt = setItems.firstOrNull { it.id == editingId }?.learnSoonAt,
        )
        // The edited item is skipped by id, so saving unchanged text is not flagged as its own
        // duplicate; other items match only when the type is the same.
        val duplicate = setItems.any { o ->
            o.id != editingId && o.type == candidate.type &&
                ItemText.normalize(o.front) == ItemText.normalize(f) &&
                ItemText.normalize(o.back) == ItemText.normalize(b)
        }
        return if (duplicate) Result.Invalid(copy(error = ItemFormError.DUPLICATE)) else Result.Valid(candidate)
    }

    /** A live similarity hint: the first other item of the set that looks like the draft. */
    fun lookAlike(setItems: List<LearningItem>): LearningItem? {
        if (front.isBlank() && back.isBlank()) return null
        // A new draft uses DRAFT_ID, so the id check below excludes only the item being edited.
        val draft = LearningItem(editingId ?: DRAFT_ID, type, front, back)
        return setItems.firstOrNull { it.id != draft.id && ItemText.similar(draft, it) }
    }

    sealed interface Result {
        data class Valid(val item: LearningItem) : Result
        data class Invalid(val form: ItemForm) : Result
    }

    companion object {
        private const val DRAFT_ID = "__draft__"

        fun edit(item: LearningItem): ItemForm = ItemForm(
            editingId = item.id,
            type = item.type,
            typePicked = true,
            front = item.front,
            back = item.back,
            example = item.example.orEmpty(),
            addAnother = false,
        )

        /** A multi-word front guesses PHRASE, a single word WORD. */
        fun guessType(front: String): LearningItemType =
            if (xyz.velmelix.memo.training.learning.ItemText.tokens(front).size > 1)
                /**
                 * More than one token gives PHRASE; zero or one, including a blank front, gives
                 * WORD.
                 */
                LearningItemType.PHRASE
            else LearningItemType.WORD
    }
}
