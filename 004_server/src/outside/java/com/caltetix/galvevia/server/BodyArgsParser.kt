/*
 * Converts a Ktor call's request body into the route's Uuid request value, and turns a body that
 * cannot be converted into a 400 RouteError naming the route's verb and pattern.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
internal class BodyArgsParser<TPar : Any?>(private val route: ApiRoute<Uuid, TPar, *>) : suspend (ApplicationCall) -> Uuid {
    override suspend fun invoke(call: ApplicationCall): Uuid {
        try {
            return call.receive(Uuid::class)
        } catch (_: ContentTransformationException) {
            // Only content conversion failures are caught here, so other exceptions from receive
            // propagate unchanged.
            throw RouteError(
                "Malformed request body for ${route.verb} ${route.pattern}",
                HttpStatusCode.BadRequest,
            )
        }
    }
}
