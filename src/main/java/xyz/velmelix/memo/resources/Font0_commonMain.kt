/*
 * Declares six font resources and a collector that registers them. Each property lazily builds a
 * `FontResource` with one unqualified item, whose path sits under the module's resource root.
 * `ActualResourceCollectors` calls the collector once, while it builds the font map.
 */
@file:OptIn(InternalResourceApi::class)

package xyz.velmelix.memo.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same prefix that `Res.readBytes` and `Res.getUri` prepend, so the item paths share
 * one root.
 */
private const val MD: String = "composeResources/xyz.velmelix.memo.resources/"

@ResourceContentHash(1519152026)
internal val Res.font.robotoflex_medium: FontResource by lazy {
      // The id joins the kind and the name, as in "font:robotoflex_medium". The item's file path
      // resolves to "composeResources/xyz.velmelix.memo.resources/font/robotoflex_medium.ttf".
      FontResource(
      "font:robotoflex_medium",
        setOf(
          ResourceItem(setOf(), "${MD}font/robotoflex_medium.ttf", -1, -1),
        )
      )
    }

@ResourceContentHash(-1261940172)
internal val Res.font.robotoflex_regular: FontResource by lazy {
      FontResource(
      "font:robotoflex_regular",
        setOf(
          ResourceItem(setOf(), "${MD}font/robotoflex_regular.ttf", -1, -1),
        )
      )
    }

@ResourceContentHash(791366120)
internal val Res.font.robotoflex_semibold: FontResource by lazy {
      FontResource(
      "font:robotoflex_semibold",
        setOf(
          ResourceItem(setOf(), "${MD}font/robotoflex_semibold.ttf", -1, -1),
        )
      )
    }

@ResourceContentHash(-588708323)
internal val Res.font.unbounded_bold: FontResource by lazy {
      FontResource(
      "font:unbounded_bold",
        setOf(
          ResourceItem(setOf(), "${MD}font/unbounded_bold.ttf", -1, -1),
        )
      )
    }

@ResourceContentHash(-1000730442)
internal val Res.font.unbounded_extrabold: FontResource by lazy {
      FontResource(
      "font:unbounded_extrabold",
        setOf(
          ResourceItem(setOf(), "${MD}font/unbounded_extrabold.ttf", -1, -1),
        )
      )
    }

@ResourceContentHash(-454888011)
internal val Res.font.unbounded_semibold: FontResource by lazy {
      FontResource(
      "font:unbounded_semibold",
        setOf(
          ResourceItem(setOf(), "${MD}font/unbounded_semibold.ttf", -1, -1),
        )
      )
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Each put reads a lazy property, so running this collector creates all six `FontResource`
  // objects. The keys match the property names, and a repeated key would overwrite the earlier
  // entry.
  map.put("robotoflex_medium", Res.font.robotoflex_medium)
  map.put("robotoflex_regular", Res.font.robotoflex_regular)
  map.put("robotoflex_semibold", Res.font.robotoflex_semibold)
  map.put("unbounded_bold", Res.font.unbounded_bold)
  map.put("unbounded_extrabold", Res.font.unbounded_extrabold)
  map.put("unbounded_semibold", Res.font.unbounded_semibold)
}
