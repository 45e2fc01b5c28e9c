/*
 * Composes AppEnvironment and MemoTheme off screen, nested as the app's root nests them, and reads
 * back one localized string and the surface colour. This checks that language and theme choices
 * reach composed content. The JVM default locale plays the machine's locale and is restored after
 * each test.
 */
package xyz.velmelix.memo.core.locale

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.Color
import java.util.Locale
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.ui.theme.MemoTheme
import xyz.velmelix.memo.core.ui.theme.ThemeMode
import xyz.velmelix.memo.core.ui.theme.memoDarkColorScheme
import xyz.velmelix.memo.core.ui.theme.memoLightColorScheme
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.nav_sets

class AppEnvironmentTest {
  /**
   * Captured when the test instance is built, before any test changes the default locale.
   */
  private val initial = Locale.getDefault()

  @AfterTest
  fun restoreLocale() = Locale.setDefault(initial)

  // Composes the app's wrappers as App.kt does and reads a text and the surface colour inside them.
  private fun show(language: AppLanguage, theme: ThemeMode, systemDark: Boolean): Pair<String, Color> {
    var text = ""
    var surface = Color.Unspecified
    // A 64×64 scene is enough because only the composition matters. The content lambda writes what
    // it reads into the captured variables.
    val scene = ImageComposeScene(64, 64) {
      AppEnvironment(language) {
        MemoTheme(darkTheme = theme.isDark(systemDark)) {
          text = stringResource(Res.string.nav_sets)
          surface = MaterialTheme.colorScheme.surface
        }
      }
    }
    // render() runs the composition once so text and surface get set. The scene is closed before
    // the values are returned.
    scene.render()
    scene.close()
    return text to surface
  }

  @Test
  fun languageAndThemeChoicesReachTheScreens() {
    // With a Ukrainian default locale, SYSTEM resolves to Ukrainian texts. DARK wins over a light
    // system, LIGHT wins over a dark system, and SYSTEM follows systemDark.
    Locale.setDefault(Locale.forLanguageTag("uk-UA"))
    assertEquals("Набори" to memoLightColorScheme.surface, show(AppLanguage.SYSTEM, ThemeMode.SYSTEM, systemDark = false))
    assertEquals("Conjuntos" to memoDarkColorScheme.surface, show(AppLanguage.SPANISH, ThemeMode.DARK, systemDark = false))
    assertEquals("Sets" to memoLightColorScheme.surface, show(AppLanguage.ENGLISH, ThemeMode.LIGHT, systemDark = true))
    // Back to System: the machine's locale, not the last choice.
    assertEquals("Набори" to memoDarkColorScheme.surface, show(AppLanguage.SYSTEM, ThemeMode.SYSTEM, systemDark = true))
  }
}
