package galvevia.clients.compose.generated.resources

/**
 * The compose resources' accessor object, in the plain form the resource files extend: each
 * resource kind is a holder object that the generated accessors are declared on.
 */
object Res {
    object font

    object drawable
}
