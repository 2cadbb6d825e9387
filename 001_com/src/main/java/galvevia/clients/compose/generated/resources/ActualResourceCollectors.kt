/*
 * Builds one name-keyed lookup table per resource kind on first access and exposes each as an
 * internal extension property on Res. Each table is a private Lazy whose initializer fills a fresh
 * mutable map and returns it. The property delegates to that Lazy, so the map is built once and
 * the same instance is returned afterward. Only the font table is filled, by passing its map to
 * the font collector; the drawable, string, string-array and plural tables stay empty.
 */
@file:OptIn(InternalResourceApi::class)

package galvevia.clients.compose.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val allDrawableResourcesLazy: Lazy<Map<String, DrawableResource>> = lazy {
    val map = mutableMapOf<String, DrawableResource>()
    
    map
}

private val allStringResourcesLazy: Lazy<Map<String, StringResource>> = lazy {
    val map = mutableMapOf<String, StringResource>()
    
    map
}

private val allStringArrayResourcesLazy: Lazy<Map<String, StringArrayResource>> = lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    
    map
}

private val allPluralStringResourcesLazy: Lazy<Map<String, PluralStringResource>> = lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    
    map
}

private val allFontResourcesLazy: Lazy<Map<String, FontResource>> = lazy {
    val map = mutableMapOf<String, FontResource>()
    // The collector adds the four JetBrains Mono fonts, so this map ends with four entries keyed
    // like "JetBrainsMono_Regular".
    galvevia.clients.compose.generated.resources._collectCommonMainFont0Resources(map)
    map
}

/**
 * The receiver is not used; every access yields the one shared map.
 */
@InternalResourceApi
internal val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesLazy

@InternalResourceApi
internal val Res.allStringResources: Map<String, StringResource> by allStringResourcesLazy

@InternalResourceApi
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesLazy

@InternalResourceApi
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesLazy

@InternalResourceApi
internal val Res.allFontResources: Map<String, FontResource> by allFontResourcesLazy
