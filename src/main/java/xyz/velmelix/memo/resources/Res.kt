/*
 * Holds the module's resource root. `readBytes` and `getUri` prepend the root prefix to a relative
 * path, and the empty nested objects serve as receivers for the per-kind resource properties.
 */
package xyz.velmelix.memo.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
public object Res {
  /**
   * The path is appended as given, so "font/unbounded_bold.ttf" becomes
   * "composeResources/xyz.velmelix.memo.resources/font/unbounded_bold.ttf".
   */
  public suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/xyz.velmelix.memo.resources/" + path)

  public fun getUri(path: String): String =
    getResourceUri("composeResources/xyz.velmelix.memo.resources/" + path)

  public object drawable
  public object string
  public object array
  public object plurals
  public object font
}
