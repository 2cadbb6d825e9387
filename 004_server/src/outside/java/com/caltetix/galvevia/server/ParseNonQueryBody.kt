/*
 * Builds the argument pair for a route taking both a URL parameter and a request body, turning
 * decode failures into RouteErrors.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.KClass

suspend inline fun <reified TReq : Any> parseNonQueryBody(type: KClass<*>, urlParam: Any, call: ApplicationCall, route: ApiRoute): TReq {
    // Any TReq other than Pair is a route setup mistake, so it is reported as 500 instead of being
    // blamed on the client.
    if (TReq::class != Pair::class) {
        throw RouteError("Invalid request type for route ${route.verb} ${route.pattern}", HttpStatusCode.InternalServerError) // Programming error
    }

    println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${TReq::class.simpleName} ~ ${typeInfo<TReq>()}")
    try {
        // The body is decoded by the runtime class in type, since TReq only says Pair.
        val bodyParam: Any = call.receive(type)
        return Pair(urlParam, bodyParam) as TReq
    } catch (e: ContentTransformationException) {
        throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
    }
}
