package galvevia.clients.compose.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * The compose resources' accessor object, in the plain form the resource files extend: each
 * resource kind is a holder object that the generated accessors are declared on.
 */
object Res {
    object font

    object drawable
}

private const val DRAWABLES: String = "composeResources/galvevia.clients.compose.generated.resources/drawable/"

@OptIn(InternalResourceApi::class)
public val Res.drawable.rounded_body_system_24: DrawableResource by lazy {
    DrawableResource("drawable:rounded_body_system_24", setOf(ResourceItem(setOf(), "${DRAWABLES}rounded_body_system_24.svg", -1, -1)))
}

@OptIn(InternalResourceApi::class)
public val Res.drawable.table_export_24px: DrawableResource by lazy {
    DrawableResource("drawable:table_export_24px", setOf(ResourceItem(setOf(), "${DRAWABLES}table_export_24px.svg", -1, -1)))
}
