package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.PartialVersionRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import kotlin.uuid.Uuid

/**
 * Extracts the URL parameter and the decoded body for routes that take both, reporting every
 * expected failure as a RouteError.
 */
internal class NonQueryArgs(private val route: ApiRoute): suspend (ApplicationCall) -> Pair<Uuid, PartialVersionRequest> {
    /**
     * A null from parseNonQuery means path parameters were missing or unparsable; the elvis below
     * turns that into a 400.
     */
    override suspend fun invoke(call: ApplicationCall) = route.parseNonQuery(call.parameters) { type, url ->
        try {
            // the request type has to be a (url param, body param) pair
            if (Pair::class != Pair::class) throw RouteError("Invalid request type for route ${route.verb} ${route.pattern}", HttpStatusCode.InternalServerError)
            println("Bridge: non-query args with url param ${url::class.simpleName} and body param ${type.simpleName}; TReq is ${Pair::class.simpleName} ~ ${typeInfo<Pair<Uuid, PartialVersionRequest>>()}")

            // The body is decoded as the type parseNonQuery supplies, then paired with the parsed
            // URL value.
            url to call.receive(type)
        } catch (e: ContentTransformationException) {
            // Only body-decoding failures become a 400 here; other exceptions propagate unchanged.
            throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
        }
    } ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}
