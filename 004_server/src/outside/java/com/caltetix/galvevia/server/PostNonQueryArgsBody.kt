/*
 * Pairs a call's url parameter with its received body and casts the pair to RefreshRequest, after
 * checking that RefreshRequest is Pair.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.RefreshRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.KClass

internal suspend fun ApiRoute.parseNonQueryBody(call: ApplicationCall, type: KClass<*>, urlParam: Any): RefreshRequest {
    return try {
        // Non-query routes pair the url parameter with the body, so the request type must be a Pair
        val tReq: Class<*> = RefreshRequest::class.java
        // Compares the exact Java classes, so a subclass of Pair would not pass this check.
        if (tReq != Pair::class.java) {
            throw RouteError("Invalid request type for route $verb $pattern", HttpStatusCode.InternalServerError)
        }
        println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${RefreshRequest::class.simpleName} ~ ${typeInfo<RefreshRequest>()}")
        (urlParam to call.receive(type)) as RefreshRequest
    } catch (e: ContentTransformationException) {
        // A body that call.receive cannot convert to the given type becomes a 400, so the client
        // sees a malformed-body error instead of a server error.
        throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
    }
}
