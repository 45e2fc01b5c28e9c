/*
 * Declares this chunk's single drawable and the collector that registers it in the drawable map
 * built by `ActualResourceCollectors`.
 */
@file:OptIn(InternalResourceApi::class)

package xyz.velmelix.memo.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/xyz.velmelix.memo.resources/"

@ResourceContentHash(379089144)
internal val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      DrawableResource(
      "drawable:compose_multiplatform",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
        )
      )
    }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The map key is the bare name, without the "drawable:" prefix used in the resource id.
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
}
