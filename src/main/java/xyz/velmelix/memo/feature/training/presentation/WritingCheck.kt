/*
 * Checks a typed answer against the accepted answers of a learning item and turns the outcome into
 * a grade. answerVariants splits the stored back side into accepted strings. evaluateAnswer
 * compares the typed text with each variant through compareWith and keeps either the exact match
 * or the closest miss. revealNextLetter reuses that choice to open the next correct letter, and
 * gradeWritingAnswer weighs wrong letters plus hints against a threshold. maskAnswer separately
 * hides the answer inside an example sentence, and none of the functions keep state between calls.
 */
package xyz.velmelix.memo.feature.training.presentation

import xyz.velmelix.memo.feature.LetterCheckResult
import xyz.velmelix.memo.feature.tiles.domain.foldDiacritics
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.learning.Grade
import xyz.velmelix.memo.training.learning.WritingSettings

// ---- чистая логика проверки ----

/**
 * Маска без ответа — предложение, из которого слово вынуто, чтобы не
 * печатать готовое. Первое вхождение word (без учёта регистра) заменяется
 * многоточием; если не нашлось — пример возвращается как есть.
 */
internal fun maskAnswer(example: String, answer: String): String {
    val word = answer.trim()
    if (word.isEmpty()) return example

    val at = example.indexOf(word, ignoreCase = true)
    if (at < 0) return example

    return example.substring(0, at) + "…" + example.substring(at + word.length)
}

/**
 * Все варианты ответа, через разделитель (, ; /).
 * Для остальных типов разделитель один — `;`, запятые в них обычные.
 * Пустые варианты отбрасываются; если не осталось ни одного — вся строка.
 */
internal fun answerVariants(back: String, type: LearningItemType): List<String> {
    val delimiters = when (type) {
        // Список переводов разделяется всеми тремя.
        LearningItemType.WORD -> charArrayOf(',', ';', '/')
        // В предложениях запятая может стоять внутри фразы.
        else -> charArrayOf(';')
    }

    val variants = back.split(*delimiters)
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    // Example: WORD "run, jog / sprint" gives [run, jog, sprint]; a back made only of delimiters,
    // such as " ; ", leaves no variants and falls back to its trimmed self, ";".
    return variants.ifEmpty { listOf(back.trim()) }
}

/**
 * Варианты → единый результат: первый точно совпавший вариант, иначе
 * тот, где меньше всего неверных букв в пределах ответа пользователя.
 */
internal fun evaluateAnswer(
    accepted: List<String>,
    actualValue: String,
    ignorePunctuation: Boolean = false,
    ignoreDiacritics: Boolean = false,
): LetterCheckResult {
    val actual = actualValue.trim()
    // An empty list still gets one empty variant, so results is never empty and minBy cannot
    // throw.
    val variants = accepted.ifEmpty { listOf("") }

    val results = variants.map { compareWith(it, actual, ignorePunctuation, ignoreDiacritics) }

    // Only wrong positions inside the typed text count, so letters not yet typed do not penalise a
    // variant, and ties keep the earlier one. Example: accepted [dog, cat], typed "cot": dog is
    // wrong at 0 and 2, cat only at 1, so the cat result is returned.
    return results.firstOrNull { it.isExactMatch }
        ?: results.minBy { r -> r.wrongPositions.count { it < actual.length } }
}

private fun compareWith(
    expected: String,
    actual: String,
    ignorePunctuation: Boolean,
    ignoreDiacritics: Boolean,
): LetterCheckResult {
    // Диакритику снимаем до разбора в `CheckText`.
    val exp = CheckText.of(if (ignoreDiacritics) foldDiacritics(expected) else expected, ignorePunctuation)
    val act = CheckText.of(if (ignoreDiacritics) foldDiacritics(actual) else actual, ignorePunctuation)

    // Индексы неверных букв — по `actual`, чтобы подсветить место,
    // где реально ошибся; набор без повторов.
    val wrong = mutableSetOf<Int>()
    // Walking to the longer length marks both extra typed letters and letters still missing from a
    // short answer.
    for (i in 0 until maxOf(exp.text.length, act.text.length)) {
        val e = exp.text.getOrNull(i)
        val a = act.text.getOrNull(i)
        // Past the end of act.text there is no position, so the index lands beyond actual: typed
        // "cat" against "cats" marks 3 + 3 - 3 = 3.
        if (e == null || a == null || !a.equals(e, ignoreCase = true)) {
            // Несовпадающую букву подсвечиваем в `actual`; если `actual`
            // короче — позиция за его концом.
            wrong += act.positions.getOrNull(i) ?: (actual.length + i - act.text.length)
        }
    }

    // revealNextLetter later reads expected back from this result to know which variant was
    // chosen.
    return LetterCheckResult(
        wrong.size,
        wrong,
        // Точность — против конкретного `expected`, без учёта регистра.
        exp.text.equals(act.text, ignoreCase = true),
        actual,
        expected,
    )
}

/**
 * Подсказка: верный префикс ответа до первой неверной буквы включительно.
 * С вариантами: открываем букву ближайшего к ответу пользователя.
 * Если всё набранное уже совпало с ответом — возвращается ввод как есть.
 */
internal fun revealNextLetter(
    accepted: List<String>,
    actualValue: String,
    ignorePunctuation: Boolean = false,
): String {
    val actual = actualValue.trim()
    // The hint follows the same variant evaluateAnswer picks, so it leads toward the answer
    // closest to what was typed.
    val expected = evaluateAnswer(accepted, actual, ignorePunctuation).expected

    val exp = CheckText.of(expected, ignorePunctuation)
    val act = CheckText.of(actual, ignorePunctuation)

    var prefix = 0
    // prefix counts leading characters that agree ignoring case; if it covers the whole expected
    // text, nothing is left to reveal.
    while (prefix < exp.text.length &&
        prefix < act.text.length &&
        act.text[prefix].equals(exp.text[prefix], ignoreCase = true)
    ) prefix++

    if (prefix >= exp.text.length) return actual

    // Пробел сам по себе не подсказка — открываем его вместе со
    // следующей буквой.
    var upto = prefix
    // Example: expected "ice cream", typed "ice", punctuation ignored: prefix stops at the space,
    // upto moves on to c, and the hint is "ice c". The bounds check keeps a trailing space from
    // pushing upto past the end, and cutting through positions keeps the original characters of
    // expected in the hint.
    if (ignorePunctuation && exp.text[upto] == ' ' && upto + 1 < exp.text.length) upto++

    return expected.substring(0, exp.positions[upto] + 1)
}

/**
 * Буквы + подсказки → оценка. Каждая открытая буква — подсказка.
 */
internal fun gradeWritingAnswer(
    correct: Boolean,
    wrongLetters: Int,
    hintsUsed: Int,
    hardMistakes: Int = WritingSettings().hardMistakes,
): Grade {
    if (!correct) return Grade.AGAIN

    // A hint weighs the same as one wrong letter.
    val mistakes = wrongLetters + hintsUsed

    return when {
        mistakes == 0 -> Grade.GOOD
        // Example: with hardMistakes 2, one wrong letter plus one hint gives 2 and HARD; a further
        // hint gives AGAIN.
        mistakes <= hardMistakes -> Grade.HARD
        else -> Grade.AGAIN
    }
}
