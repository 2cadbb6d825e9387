package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.EntryRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo

suspend fun ApiRoute.nonQueryArgs(call: ApplicationCall): EntryRequest {
    // The lambda gets the body type and the parsed URL parameter. A null from parseNonQuery is
    // reported as 400.
    return parseNonQuery(call.parameters, { type, urlParam ->
        try {
            // Only a Pair-shaped request can combine the URL parameter with the request body
            if (EntryRequest::class != Pair::class) {
                throw RouteError("Invalid request type for route $verb $pattern", HttpStatusCode.InternalServerError)
            }
            println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${EntryRequest::class.simpleName} ~ ${typeInfo<EntryRequest>()}")
            // The body is read as the requested type and paired with the URL parameter.
            Pair(urlParam, call.receive(type)) as EntryRequest
        } catch (e: ContentTransformationException) {
            // An unreadable body is a client error (400), unlike the 500 for a wrong request type.
            throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
        }
    }) ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
}
