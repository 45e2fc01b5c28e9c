/*
 * Tests the import pipeline used by the app. DesktopImportSource reads a file, a parser picks it
 * up by extension, and mergeImport merges the result into existing items. Both the JSON and
 * delimited text formats are covered, including per-line issue reports, language tags and parse
 * failures. A final round trip renders a SetExport in both formats and parses it back.
 */
package xyz.velmelix.memo.training

import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import xyz.velmelix.memo.feature.sets.domain.ExportFormat
import xyz.velmelix.memo.feature.sets.domain.SetExport
import xyz.velmelix.memo.feature.sets.domain.exportFileName
import xyz.velmelix.memo.feature.sets.domain.render

class ImportTest {
    /**
     * Ids come from stableItemId on type, front and back; both existing items live in set "a".
     */
    private val trained = LearningItem(stableItemId(LearningItemType.WORD, "Haus", "house"), LearningItemType.WORD, "Haus", "house", setId = "a")
    private val fresh = LearningItem(stableItemId(LearningItemType.WORD, "Hund", "dog"), LearningItemType.WORD, "Hund", "dog", setId = "a")

    /** Reads the file, parses it by its extension and merges it as AppState.importFile does. */
    private fun import(name: String, text: String): Pair<ImportReport, ImportMerge> {
        // Each call writes into its own new temporary directory.
        val file = Files.createTempDirectory("import").resolve(name).apply { writeText(text) }
        val read = DesktopImportSource().read(file.toString())
        // The extension check ignores case, so "set.JSON" goes to the JSON parser.
        val report = if (name.endsWith(".json", ignoreCase = true)) JsonImportParser.parse(read) else DelimitedImportParser.parse(read)
        // Imported items go into set "b". Those matching existing items are moved when the
        // predicate holds for their id and kept otherwise, so Hund moves and Haus stays.
        return report to mergeImport(listOf(trained, fresh), report.items, "b") { it == fresh.id }
    }

    @Test
    fun importsATxtFileWithItsReport() {
        val (report, merge) = import(
            "words.txt",
            "# language: de_de\nword|Haus|house\nWORD|Hund|dog|Der Hund bellt.|animals;basic\nphrase|Guten Morgen|good morning\nword|Katze\nnoun|Baum|tree\n",
        )
        // The header "de_de" is normalized to "de-DE".
        assertEquals("de-DE", report.language)
        assertEquals(listOf(5 to "Expected at least 3 fields: type|front|back", 6 to "Unknown type 'noun'"), report.issues.map { it.line to it.message })
        assertEquals(Triple(1, 1, 1), Triple(merge.added, merge.moved, merge.kept))
        val dog = merge.items.single { it.front == "Hund" }
        // The fifth field holds tags separated by ';'.
        assertEquals("b" to setOf("animals", "basic"), dog.setId to dog.tags)
    }

    @Test
    fun importsAJsonFileWithItsReport() {
        val (report, merge) = import(
            "set.JSON",
            """{"language":"de","items":[{"type":"WORD","front":"Hund","back":"dog","tags":["animals"]},
               {"type":"PHRASE","front":"Guten Morgen","back":"good morning","example":""},
               {"type":"noun","front":"Baum","back":"tree"},{"type":"word","front":"Katze"}]}""",
        )
        // The JSON language is kept exactly as given, with no normalization.
        assertEquals("de", report.language)
        // JSON issues are numbered by item position from 1.
        assertEquals(listOf(3 to "Unknown type 'noun'", 4 to "front and back are required"), report.issues.map { it.line to it.message })
        // An empty example string becomes null.
        assertEquals(null, report.items.single { it.type == LearningItemType.PHRASE }.example)
        assertEquals(Triple(1, 1, 0), Triple(merge.added, merge.moved, merge.kept))
    }

    @Test
    fun jsonImportNeverThrows() {
        // Truncated JSON and a root that is neither an object nor an array each give one issue
        // instead of an exception.
        assertEquals(1, JsonImportParser.parse("{\"items\": [").issues.size)
        assertEquals(1, JsonImportParser.parse("\"text\"").issues.size)
        // A bare array is accepted, and a tags string "a; b" is split and trimmed. "hund"/"Dog"
        // matches Hund/dog apart from case and is reported as a duplicate.
        val bare = JsonImportParser.parse("""[{"type":"word","front":"Hund","back":"dog","tags":"a; b"}, 3, {"type":"word","front":"hund","back":"Dog"}]""")
        assertEquals(setOf("a", "b"), bare.items.single().tags)
        assertEquals(listOf("Expected an object", "Duplicate item skipped"), bare.issues.map { it.message })
    }

    @Test
    fun exportedSetImportsBackToTheSameItems() {
        val items = listOf(
            fresh.copy(example = "Der Hund | bellt\nlaut.", tags = setOf("b", "a")),
            LearningItem(stableItemId(LearningItemType.PHRASE, "Guten Morgen", "good morning"), LearningItemType.PHRASE, "Guten Morgen", "good morning", setId = "a"),
        )
        val export = SetExport("Tiere: Haus/Hof", "de-DE", items)
        // The expected names show ':' and '/' dropped and the space turned into '_'.
        assertEquals("Tiere_HausHof.json", exportFileName(export.title, ExportFormat.JSON))
        assertEquals("Tiere_HausHof.txt", exportFileName(export.title, ExportFormat.TXT))
        val json = JsonImportParser.parse(export.render(ExportFormat.JSON))
        // Parsed items carry set "default" because the export does not include set ids.
        assertEquals(items.map { it.copy(setId = "default") }, json.items)
        assertEquals("de-DE", json.language)
        val txt = DelimitedImportParser.parse(export.render(ExportFormat.TXT))
        assertTrue(txt.issues.isEmpty())
        // The text format cannot hold a '|' or a line break in a field, so " | bellt\n" comes back
        // as " / bellt ".
        assertEquals(items.map { it.copy(setId = "default", example = it.example?.replace(" | bellt\n", " / bellt ")) }, txt.items)
        assertEquals("de-DE", txt.language)
    }
}
