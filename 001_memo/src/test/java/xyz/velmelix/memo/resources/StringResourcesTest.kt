package xyz.velmelix.memo.resources

import java.util.Locale
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString

class StringResourcesTest {
  private val initial = Locale.getDefault()

  @AfterTest
  fun restoreLocale() = Locale.setDefault(initial)

  private fun texts(tag: String): List<String> = runBlocking {
    Locale.setDefault(Locale.forLanguageTag(tag))
    listOf(
      getString(Res.string.status_item_added, "casa"),
      getPluralString(Res.plurals.items_count, 1, 1),
      getPluralString(Res.plurals.items_count, 3, 3),
      getPluralString(Res.plurals.items_count, 5, 5),
    )
  }

  @Test
  fun stringsAndPluralsComeInEachAppLanguage() {
    assertEquals(listOf("“casa” added", "1 word", "3 words", "5 words"), texts("en"))
    assertEquals(listOf("«casa» додано", "1 слово", "3 слова", "5 слів"), texts("uk"))
    assertEquals(listOf("«casa» añadida", "1 palabra", "3 palabras", "5 palabras"), texts("es"))
    // A language the app has no texts for falls back to English.
    assertEquals("“casa” added", texts("fr").first())
  }
}
