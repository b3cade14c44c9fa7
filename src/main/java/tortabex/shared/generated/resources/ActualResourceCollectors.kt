/*
 * Lazily built lookup tables on Res, one per Compose resource kind, map names to resources; each
 * table is created once on first read and holds no entries, so every lookup finds nothing.
 */
package tortabex.shared.generated.resources

import java.util.LinkedHashMap

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@ExperimentalResourceApi
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    // LinkedHashMap keeps insertion order, and returning it typed as Map gives callers a read-only
    // view through this property.
    val map = LinkedHashMap<String, DrawableResource>()
    return@lazy map
}

@ExperimentalResourceApi
internal val Res.allStringResources: Map<String, StringResource> by lazy {
    val map = LinkedHashMap<String, StringResource>()
    return@lazy map
}

@ExperimentalResourceApi
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    val map = LinkedHashMap<String, StringArrayResource>()
    return@lazy map
}

@ExperimentalResourceApi
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    val map = LinkedHashMap<String, PluralStringResource>()
    return@lazy map
}

/**
 * Default lazy initialization is synchronized, so concurrent first reads still build only one map.
 */
@ExperimentalResourceApi
internal val Res.allFontResources: Map<String, FontResource> by lazy {
    val map = LinkedHashMap<String, FontResource>()
    return@lazy map
}
