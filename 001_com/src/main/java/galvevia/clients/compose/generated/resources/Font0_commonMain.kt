/*
 * Declares four JetBrains Mono font resources as public properties of Res.font and registers them
 * by name for the shared font table. Each font is a private Lazy holding a FontResource with a
 * "font:"-prefixed id and one ResourceItem whose path joins MD with a .ttf file name. The public
 * property delegates to that Lazy, so each object is built once on first read. The collector reads
 * those properties, which forces each Lazy, and stores the results under keys without the prefix.
 */
@file:OptIn(InternalResourceApi::class)

package galvevia.clients.compose.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Every font path starts with this directory; for example, the bold font resolves to
 * composeResources/galvevia.clients.compose.generated.resources/font/JetBrainsMono-Bold.ttf.
 */
private const val MD: String = "composeResources/galvevia.clients.compose.generated.resources/"

@ResourceContentHash(hash = -2140275763)
private val JetBrainsMono_BoldLazy: Lazy<FontResource> = lazy {
      FontResource("font:JetBrainsMono_Bold", setOf(
        ResourceItem(setOf(), "${MD}font/JetBrainsMono-Bold.ttf", -1, -1),
      ))
    }

@ResourceContentHash(hash = -601162401)
private val JetBrainsMono_BoldItalicLazy: Lazy<FontResource> = lazy {
      FontResource("font:JetBrainsMono_BoldItalic", setOf(
        ResourceItem(setOf(), "${MD}font/JetBrainsMono-BoldItalic.ttf", -1, -1),
      ))
    }

@ResourceContentHash(hash = 42207232)
private val JetBrainsMono_ItalicLazy: Lazy<FontResource> = lazy {
      FontResource("font:JetBrainsMono_Italic", setOf(
        ResourceItem(setOf(), "${MD}font/JetBrainsMono-Italic.ttf", -1, -1),
      ))
    }

@ResourceContentHash(hash = 471147950)
private val JetBrainsMono_RegularLazy: Lazy<FontResource> = lazy {
      FontResource("font:JetBrainsMono_Regular", setOf(
        ResourceItem(setOf(), "${MD}font/JetBrainsMono-Regular.ttf", -1, -1),
      ))
    }

public val Res.font.JetBrainsMono_Bold: FontResource by JetBrainsMono_BoldLazy

public val Res.font.JetBrainsMono_BoldItalic: FontResource by JetBrainsMono_BoldItalicLazy

public val Res.font.JetBrainsMono_Italic: FontResource by JetBrainsMono_ItalicLazy

public val Res.font.JetBrainsMono_Regular: FontResource by JetBrainsMono_RegularLazy

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Keys drop the "font:" id prefix, so "JetBrainsMono_Bold" maps to the resource with id
  // font:JetBrainsMono_Bold.
  map.put("JetBrainsMono_Bold", Res.font.JetBrainsMono_Bold)
  map.put("JetBrainsMono_BoldItalic", Res.font.JetBrainsMono_BoldItalic)
  map.put("JetBrainsMono_Italic", Res.font.JetBrainsMono_Italic)
  map.put("JetBrainsMono_Regular", Res.font.JetBrainsMono_Regular)
}
