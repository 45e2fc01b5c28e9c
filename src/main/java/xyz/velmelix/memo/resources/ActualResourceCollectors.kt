/*
 * Supplies the platform `actual` maps from resource name to resource for each kind on `Res`. Each
 * getter returns a private map that is built on first access by running that kind's collector
 * functions into one fresh mutable map. Every later access returns that same instance.
 */
@file:OptIn(InternalResourceApi::class)

package xyz.velmelix.memo.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

// Each resource kind is gathered lazily from its per-chunk collector functions.

internal val Res.allDrawableResources: Map<String, DrawableResource>
  get() = allDrawableResourcesLazy

/**
 * Kotlin's default `lazy` runs the initializer once even if several threads read it at the same
 * time, so the collectors fill the map only once.
 */
private val allDrawableResourcesLazy: Map<String, DrawableResource> by lazy {
  mutableMapOf<String, DrawableResource>()
    .apply { _collectCommonMainDrawable0Resources(this) }
}
internal val Res.allStringResources: Map<String, StringResource>
  get() = allStringResourcesLazy

private val allStringResourcesLazy: Map<String, StringResource> by lazy {
  // The seven string collectors write into the same map in this order. If two chunks put the same
  // key, the later put replaces the earlier entry.
  mutableMapOf<String, StringResource>()
    .apply { _collectCommonMainString0Resources(this) }
    .apply { _collectCommonMainString1Resources(this) }
    .apply { _collectCommonMainString2Resources(this) }
    .apply { _collectCommonMainString3Resources(this) }
    .apply { _collectCommonMainString4Resources(this) }
    .apply { _collectCommonMainString5Resources(this) }
    .apply { _collectCommonMainString6Resources(this) }
}
internal val Res.allStringArrayResources: Map<String, StringArrayResource>
  get() = allStringArrayResourcesLazy

/**
 * No collector is applied, so this map is always empty.
 */
private val allStringArrayResourcesLazy: Map<String, StringArrayResource> by lazy {
  mutableMapOf<String, StringArrayResource>()
}
internal val Res.allPluralStringResources: Map<String, PluralStringResource>
  get() = allPluralStringResourcesLazy

private val allPluralStringResourcesLazy: Map<String, PluralStringResource> by lazy {
  mutableMapOf<String, PluralStringResource>()
    .apply { _collectCommonMainPlurals0Resources(this) }
}
internal val Res.allFontResources: Map<String, FontResource>
  get() = allFontResourcesLazy

private val allFontResourcesLazy: Map<String, FontResource> by lazy {
  mutableMapOf<String, FontResource>()
    .apply { _collectCommonMainFont0Resources(this) }
}
