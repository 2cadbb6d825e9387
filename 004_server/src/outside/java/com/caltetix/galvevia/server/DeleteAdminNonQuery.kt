package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import kotlin.uuid.Uuid

suspend fun ApplicationCall.parseDeleteAdminNonQuery(route: ApiRoute.DeleteAdmin): Uuid? {
    // The lambda reads the body as the given type and pairs it with the parsed path value; a null
    // overall result becomes a 400.
    return route.parseNonQuery(this.parameters) { type, up ->
        try {
            // The body is paired with the URL parameter, so the request type must be a Pair
            if (Uuid::class != Pair::class) {
                throw RouteError("Invalid request type for route ${route.verb} ${route.pattern}", HttpStatusCode.InternalServerError)
            }
            println("Bridge: non-query args with url param ${up::class.simpleName} and body param ${type.simpleName}; TReq is ${Uuid::class.simpleName} ~ ${typeInfo<Uuid>()}")
            Pair(up, receive(type)) as Uuid
        } catch (e: ContentTransformationException) {
            // A body that cannot be converted to the requested type is the client's error, so 400
            // rather than 500.
            throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
        }
    } ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}
