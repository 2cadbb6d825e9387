/*
 * Turns a call with a URL parameter and a request body into a single Pair. `urlParam` comes first
 * and the body, received as `type`, comes second. The pair is returned as the reified `Request`,
 * which must be Pair or a 500 RouteError follows. A ContentTransformationException from receiving
 * the body becomes a 400 RouteError.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ApiRoute
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.KClass

suspend inline fun <reified Request> receiveDeleteBody(route: ApiRoute, call: ApplicationCall, type: KClass<*>, urlParam: Any): Request {
    try {
        // Compares only the erased class, so the element types of the Pair are never checked
        // against `urlParam` or `type`.
        if (Request::class != Pair::class)
            throw RouteError("Invalid request type for route ${route.verb} ${route.pattern}", HttpStatusCode.InternalServerError)
        println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${Request::class.simpleName} ~ ${typeInfo<Request>()}")
        return (urlParam to call.receive(type)) as Request
    } catch (e: ContentTransformationException) {
        throw RouteError("Malformed request body for ${route.verb} ${route.pattern}",
            HttpStatusCode.BadRequest)
    }
}
