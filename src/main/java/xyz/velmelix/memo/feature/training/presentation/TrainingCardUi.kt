/*
 * Immutable card model ready for display: front and back texts, item kind, training mode and
 * accepted answers, plus optional extras such as pick options, speech text, build tiles and a
 * phrase translation. The derived flags turn the mode into simple checks for the view.
 */
package xyz.velmelix.memo.feature.training.presentation

import xyz.velmelix.memo.feature.tiles.domain.WordTile
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.learning.CardKind
import xyz.velmelix.memo.training.learning.TrainingMode

/** Карточка, готовая к показу: фронт/бэк, тип, вариант и варианты ответа. */
public data class TrainingCardUi(
    val itemId: String,
    val type: LearningItemType,
    val front: String,
    val back: String,
    val example: String?,
    val kind: CardKind,
    val mode: TrainingMode,
    val accepted: List<String>,
    /** Показывать ли перевод на карточке. */
    val showTranslation: Boolean = false,
    /** Карточка в обратном направлении. */
    val reversed: Boolean = false,
    /** Варианты выбора для режима `PICK_ANSWER`. */
    val options: List<PickOptionUi> = emptyList(),
    /** Текст для озвучки. */
    val speech: String = "",
    /** Плитки для режима сборки. */
    val tiles: List<WordTile> = emptyList(),
    /* Перевод фразы; показывается по кнопке 🌐. */
    val translation: String = "",
    /* true = у карточки есть кнопка перевода 🌐. */
    val translationButton: Boolean = false,
) {
    /**
     * Each mode flag compares against a single TrainingMode value, so at most one of isPick,
     * isDictation and isBuild is true for a card.
     */
    public val isPick: Boolean get() = mode == TrainingMode.PICK_ANSWER
    public val isDictation: Boolean get() = mode == TrainingMode.DICTATION
    public val isBuild: Boolean get() = mode == TrainingMode.BUILD_SENTENCE

    /** Плитки доступны, только если список плиток непуст. */
    public val tilesAllowed: Boolean get() = tiles.isNotEmpty()
}
