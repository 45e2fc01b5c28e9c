/*
 * Wraps preview content in the app's language environment, the app theme and a surface, so a
 * composable previews as it would look in the app.
 */
package xyz.velmelix.memo.core.ui.preview

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import xyz.velmelix.memo.core.locale.AppEnvironment
import xyz.velmelix.memo.core.locale.AppLanguage
import xyz.velmelix.memo.core.ui.theme.MemoTheme

@Composable
fun MemoPreview(
    dark: Boolean = false,
    language: AppLanguage = AppLanguage.UKRAINIAN,
    content: @Composable () -> Unit,
) {
    // Language is set outermost, so the theme, the surface and the content are all composed inside
    // it.
    AppEnvironment(language = language) {
        MemoTheme(darkTheme = dark) {
            Surface(
                color = MaterialTheme.colorScheme.surface,
            ) {
                content()
            }
        }
    }
}
