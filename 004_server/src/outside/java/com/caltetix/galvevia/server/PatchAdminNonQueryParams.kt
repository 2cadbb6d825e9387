/*
 * Builds a UUID and UserUpdateRequest pair from a path parameter plus the deserialized request
 * body. parseNonQuery gives the lambda the body's class and the parsed path value, and the lambda
 * receives the body as that class. A body that cannot be converted becomes a 400 "Malformed
 * request body" error, and a null result from parseNonQuery becomes a 400 "Missing or malformed
 * parameters" error.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.UserUpdateRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import kotlin.uuid.Uuid

// Combines the path parameter with the received request body.
suspend fun ApplicationCall.patchAdminNonQueryParams(
    route: ApiRoute<Pair<Uuid, UserUpdateRequest>, *>,
): Pair<Uuid, UserUpdateRequest> = route.parseNonQuery(parameters) { tpe, id ->
    try {
        // The route's request type must be a Pair of path parameter and body.
        if (Pair::class != Pair::class) {
            throw RouteError("Invalid request type for route ${route.verb} ${route.pattern}", HttpStatusCode.InternalServerError)
        }
        // Writes to standard output on every call, naming the path value's class and the body
        // class.
        println("Bridge: non-query args with url param ${id::class.simpleName} and body param ${tpe.simpleName}; TReq is ${Pair::class.simpleName} ~ ${typeInfo<Pair<Uuid, UserUpdateRequest>>()}")
        (id to receive(tpe)) as Pair<Uuid, UserUpdateRequest>
    } catch (e: ContentTransformationException) {
        // Only conversion failures from receive are mapped here, and other exceptions propagate
        // unchanged.
        throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
    }
} ?: throw RouteError(
    "Missing or malformed parameters for ${route.verb} ${route.pattern}",
    HttpStatusCode.BadRequest,
)
