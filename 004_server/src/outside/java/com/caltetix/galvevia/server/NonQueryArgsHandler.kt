/*
 * Builds a request that pairs a Uuid parsed from call.parameters with a PartialVersionRequest read
 * from the body. The route's parseNonQuery handles the parameters and then calls back with the
 * body class and the parsed URL value. The callback receives the body and returns the pair. A
 * malformed body, or a null result from parseNonQuery, becomes a RouteError with 400 Bad Request.
 */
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

class NonQueryArgsHandler(private val route: ApiRoute<Pair<Uuid, PartialVersionRequest>, *>) :
    suspend (ApplicationCall) -> Pair<Uuid, PartialVersionRequest> {
    override suspend fun invoke(call: ApplicationCall): Pair<Uuid, PartialVersionRequest> {
        // The request is built as a pair of the URL parameter and the received body
        return route.parseNonQuery(call.parameters) { bodyClass, urlParam ->
            val actual: Any = if(Pair::class == Pair::class) {
                println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${bodyClass.simpleName}; TReq is ${Pair::class.simpleName} ~ ${typeInfo<Pair<Uuid, PartialVersionRequest>>()}")
                // Here receive deserializes the body as bodyClass, and a
                // ContentTransformationException becomes 400 Bad Request, the same handling used
                // for body-only routes.
                try {
                    urlParam to call.receive(bodyClass)
                } catch (_: ContentTransformationException) {
                    throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
                }
            } else {
                throw RouteError("Invalid request type for route ${route.verb} ${route.pattern}", HttpStatusCode.InternalServerError)
            }
            // Because actual is typed Any, this cast gives the pair its declared type again before
            // it is returned to parseNonQuery.
            @Suppress("UNCHECKED_CAST")
            return@parseNonQuery actual as Pair<Uuid, PartialVersionRequest>
        } ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
    }
}
