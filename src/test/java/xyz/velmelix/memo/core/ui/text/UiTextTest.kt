package xyz.velmelix.memo.core.ui.text

import java.util.Locale
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.items_count
import xyz.velmelix.memo.resources.status_item_added

class UiTextTest {
  private val initial = Locale.getDefault()

  @AfterTest
  fun restoreLocale() = Locale.setDefault(initial)

  // The app language reaches the resources as the JVM default locale (LocalAppLocale.provides).
  private fun texts(tag: String): List<String> = runBlocking {
    Locale.setDefault(Locale.forLanguageTag(tag))
    listOf(uiText(Res.string.status_item_added, "casa").resolve()) +
      listOf(1, 3, 5).map { UiText.Plural(Res.plurals.items_count, it).resolve() }
  }

  @Test
  fun stringsAndPluralsResolveInEachAppLanguage() {
    assertEquals(listOf("“casa” added", "1 word", "3 words", "5 words"), texts("en"))
    assertEquals(listOf("«casa» додано", "1 слово", "3 слова", "5 слів"), texts("uk"))
    assertEquals(listOf("«casa» añadida", "1 palabra", "3 palabras", "5 palabras"), texts("es"))
    // A language the app has no texts for falls back to English.
    assertEquals("“casa” added", texts("fr").first())
  }
}
