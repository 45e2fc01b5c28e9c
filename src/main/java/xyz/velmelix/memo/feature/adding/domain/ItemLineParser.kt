/*
 * Turns pasted or imported text into preview rows of learning items. Text that starts with a brace
 * or bracket goes to the JSON parser. Text whose content lines mostly carry a word| or phrase|
 * prefix goes to the delimited parser. fromReport maps both of those reports to rows. Everything
 * else goes through parsePlainList, which strips list markers, picks a delimiter, splits each row
 * and may swap the columns by script. Every row takes its type from itemTypeOf and its issue from
 * issueOf, and swapped and edited recompute these after a change.
 */
package xyz.velmelix.memo.feature.adding.domain

import xyz.velmelix.memo.core.speech.normalizeLanguageTag
import xyz.velmelix.memo.training.DelimitedImportParser
import xyz.velmelix.memo.training.ImportReport
import xyz.velmelix.memo.training.JsonImportParser
import xyz.velmelix.memo.training.LearningItemType

// ---------------------------------------------------------------------------
// 解析入口
// ---------------------------------------------------------------------------

/**
 * 把粘贴/文件进来的原文解析成条目候选。
 *
 * 入口按内容分流：
 * - **JSON**（以 `{` 或 `[` 开头）→ [JsonImportParser]
 * - **Aprenzo TXT**（半数以上内容行带 `word|` / `phrase|` 前缀）→ [DelimitedImportParser]
 * - **其余一律按纯列表理解**：去掉列表标记、自动识别分隔符、按内容判断是否前后互换、
 *   把每一行按单词/词组分类
 *
 * 疑点都记在候选的 [ParsedRow.issue] 上，由预览区展示。
 */
fun parseItemLines(text: String, hint: ParseHint = ParseHint()): ParseResult {
    // Normalising first lets the format checks and the parsers all see the same text.
    val clean = normalizePastedText(text)
    return when {
        // Leading whitespace is trimmed for both this check and the JSON parser, so an indented
        // "[" still selects JSON.
        clean.trimStart().let { it.startsWith("{") || it.startsWith("[") } ->
            fromReport(ParseFormat.JSON, JsonImportParser.parse(clean.trimStart()))
        looksLikeAprenzoTxt(clean) ->
            fromReport(ParseFormat.APRENZO_TXT, DelimitedImportParser.parse(clean))
        else -> parsePlainList(clean, hint)
    }
}

/**
 * 单行速录：把输入框里的一行变成一条候选，空行返回 null。
 * 未指定互换时，按指定语言判断是否要前后互换。
 */
fun parseQuickAddLine(line: String, hint: ParseHint = ParseHint()): ParsedRow? {
    // Trimming happens before and after marker removal, so "  3) apple - pomme" becomes "apple -
    // pomme".
    val text = stripListMarker(line.trim())
    if (text.isEmpty()) return null
    // Without a hint, the first Delimiter entry in declaration order whose token occurs in the
    // line is used. A null delimiter keeps the whole line as the front.
    val delimiter = hint.delimiter ?: Delimiter.entries.firstOrNull { text.contains(it.token) }
    val row = splitRow(index = 1, line = text, delimiter = delimiter)
    // An explicit swapColumns hint wins. Otherwise a swap is only considered when a language is
    // set, with this single row as the sample.
    val swap = hint.swapColumns ?: (hint.setLanguage?.let { needsSwap(listOf(row), it) } == true)
    return if (swap) row.swapped() else row
}

/** 按正面文字判单词还是词组：一到两个词且不含句末标点为单词，否则为词组。 */
fun itemTypeOf(front: String): LearningItemType {
    // Only non-empty pieces are counted, so a blank front counts as zero words and is classed as a
    // PHRASE.
    val words = front.trim().split(Whitespace).count { it.isNotEmpty() }
    val hasSentenceMark = front.any { it == '.' || it == '!' || it == '?' }
    // For example, "ice cream" is a WORD, while "ice cream cone" and "Hi!" are PHRASEs.
    return if (words in 1..2 && !hasSentenceMark) LearningItemType.WORD else LearningItemType.PHRASE
}

// ---------------------------------------------------------------------------
// 格式识别
// ---------------------------------------------------------------------------

private val Whitespace = Regex("\\s+")
/**
 * Matches one to four digits followed by "." or ")", or a bullet or dash, and needs whitespace
 * after it. Because of that, "1.5 kg" and "-ish" are left intact.
 */
private val ListMarker = Regex("^(?:\\d{1,4}[.)]|[-•*–])\\s+")
/**
 * The prefix must open the trimmed line; spaces before the pipe are allowed and case is ignored.
 */
private val TxtTypePrefix = Regex("^(word|phrase)\\s*\\|", RegexOption.IGNORE_CASE)
/**
 * Matches a whole line such as "# language: en" and captures the tag as group 1.
 */
private val LanguageHeader = Regex("^#\\s*language\\s*[:=]\\s*(\\S+)\\s*$", RegexOption.IGNORE_CASE)

/** 半数以上的内容行带 `word|` / `phrase|` 前缀才算 TXT 导出。 */
private fun looksLikeAprenzoTxt(text: String): Boolean {
    // Lines starting with # are left out of both the count and the total.
    val lines = contentLines(text)
    if (lines.isEmpty()) return false
    // The test is strictly more than half: 2 prefixed lines out of 4 is not enough, but 3 out of 4
    // is.
    return lines.count { TxtTypePrefix.containsMatchIn(it.second) } * 2 > lines.size
}

/** 有效内容行（行号从 1 起）：非空、不是 `#` 注释/头信息。 */
private fun contentLines(text: String): List<Pair<Int, String>> =
    text.lineSequence()
        .mapIndexed { i, line -> i + 1 to line.trim() }
        .filter { (_, line) -> line.isNotEmpty() && !line.startsWith("#") }
        .toList()

// ---------------------------------------------------------------------------
// DelimitedImportParser / JsonImportParser 的输出 → 解析结果
// ---------------------------------------------------------------------------

private fun fromReport(format: ParseFormat, report: ImportReport): ParseResult =
    ParseResult(
        format = format,
        rows = report.items.mapIndexed { i, item ->
            ParsedRow(
                index = i + 1,
                front = item.front,
                back = item.back,
                example = item.example,
                type = item.type,
                tags = item.tags,
            ).let { it.copy(issue = issueOf(it)) }
        },
        delimiter = null,
        declaredLanguage = report.language,
        swapped = false,
        autoSwapSuggested = false,
        issues = report.issues.map { ParseIssue.Rejected(it.line, it.message) },
    )

// ---------------------------------------------------------------------------
// 纯列表解析
// ---------------------------------------------------------------------------

/** 一次最多解析的行数。 */
private const val MAX_LINES = 2000

private fun parsePlainList(text: String, hint: ParseHint): ParseResult {
    // The header is read from the raw lines because contentLines drops # lines. The first match
    // wins, and its tag is normalised.
    val declaredLanguage = text.lineSequence()
        .map { it.trim() }
        .firstNotNullOfOrNull { LanguageHeader.find(it)?.groupValues?.get(1) }
        ?.let(::normalizeLanguageTag)
    // The original line numbers are kept, so each row reports its position in the pasted text even
    // after blank and comment lines are skipped.
    val allLines = contentLines(text)
        .map { (index, line) -> index to stripListMarker(line) }
        .filter { (_, line) -> line.isNotEmpty() }
    // Lines beyond 2000 are dropped silently. The TooManyLines issue carries the full count, for
    // example 2500.
    val lines = allLines.take(MAX_LINES)
    val issues = buildList {
        if (allLines.size > MAX_LINES) add(ParseIssue.TooManyLines(allLines.size))
    }

    // Detection only looks at the lines that were kept.
    val delimiter = hint.delimiter ?: detectDelimiter(lines.map { (_, line) -> line })
    val raw = lines.map { (index, line) -> splitRow(index, line, delimiter) }

    // A language set in the hint overrides the declared header.
    val language = hint.setLanguage ?: declaredLanguage
    val autoSwap = language != null && needsSwap(raw, language)
    // autoSwapSuggested is true only when the swap came from detection rather than from the hint.
    val swapped = hint.swapColumns ?: autoSwap

    return ParseResult(
        format = ParseFormat.PLAIN,
        rows = if (swapped) raw.map(ParsedRow::swapped) else raw,
        delimiter = delimiter,
        declaredLanguage = declaredLanguage,
        swapped = swapped,
        autoSwapSuggested = swapped && hint.swapColumns == null,
        issues = issues,
    )
}

/** 去掉行首的列表标记（序号、圆点、短横等）。 */
private fun stripListMarker(line: String): String = line.replaceFirst(ListMarker, "").trim()

/** 去掉首尾空白，并把单元格内部的连续空白折成一个空格。 */
private fun collapse(cell: String): String = cell.trim().replace(Whitespace, " ")

private fun splitRow(index: Int, line: String, delimiter: Delimiter?): ParsedRow {
    // 没有分隔符或行内找不到它时，整行都是正面
    val cut = delimiter?.let { line.indexOf(it.token) } ?: -1
    // With no delimiter, or no occurrence of it in the line, the row has only a front.
    if (delimiter == null || cut < 0) return row(index, collapse(line))
    // Two-column delimiters split at the first occurrence, so "a - b - c" gives front "a" and back
    // "b - c".
    if (!delimiter.multiColumn) return row(index, collapse(line.substring(0, cut)), collapse(line.substring(cut + delimiter.token.length)))
    // 多列：正面、背面、例句、标签（标签以 ; 或 , 分隔）
    val cells = line.split(delimiter.token, limit = 4).map(::collapse)
    // With limit 4, the fourth cell holds everything after the third delimiter. It is split on
    // semicolons and commas, blanks are dropped, and duplicates merge in the set.
    val tags = cells.getOrNull(3)?.split(';', ',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet().orEmpty()
    return row(index, cells[0], cells.getOrNull(1), cells.getOrNull(2), tags)
}

/**
 * Empty back and example cells become null, so swapped and needsSwap treat them as absent.
 */
private fun row(index: Int, front: String, back: String? = null, example: String? = null, tags: Set<String> = emptySet()): ParsedRow =
    ParsedRow(index, front, back?.ifEmpty { null }, example?.ifEmpty { null }, itemTypeOf(front), tags)
        .let { it.copy(issue = issueOf(it)) }

private fun issueOf(row: ParsedRow): RowIssue? {
    val cells = listOfNotNull(row.front, row.back, row.example)
    return when {
        // The checks are ordered, so a row with both a pipe and a 300-character cell reports only
        // CONTAINS_PIPE.
        cells.any { '|' in it } -> RowIssue.CONTAINS_PIPE
        cells.any { it.length > 200 } -> RowIssue.TOO_LONG
        else -> null
    }
}

/** 正反两列文字系统不同，且背面的文字系统正是目标语言的，就要互换。 */
private fun needsSwap(rows: List<ParsedRow>, language: String): Boolean {
    // Rows without a back give no evidence about the second column.
    val backedRows = rows.filter { it.back != null }
    if (backedRows.isEmpty()) return false

    // If either column has no script (null), the rows are not swapped.
    val front = columnScript(backedRows.map { it.front }) ?: return false
    val back = columnScript(backedRows.mapNotNull { it.back }) ?: return false
    // When both columns use the same script, there is nothing to show which side holds the
    // language.
    if (front == back) return false

    // If the back's script matches the language's script, the back holds the language being
    // learned and moves to the front.
    return back == scriptOfLanguage(language)
}

/** 互换两列并按新正面重判类型；没有背面就原样返回。 */
fun ParsedRow.swapped(): ParsedRow = back?.let { previousBack ->
    copy(front = previousBack, back = front, type = itemTypeOf(previousBack))
} ?: this

/** 预览区改字：归一空白、重算问题标记。 */
fun ParsedRow.edited(
    front: String = this.front,
    back: String? = this.back,
    example: String? = this.example,
    type: LearningItemType = this.type,
): ParsedRow = copy(
    front = collapse(front),
    back = back?.let(::collapse)?.ifEmpty { null },
    example = example?.let(::collapse)?.ifEmpty { null },
    type = type,
).let { row -> row.copy(issue = issueOf(row) ?: if (row.front.isEmpty()) RowIssue.EMPTY_FRONT else null) }
