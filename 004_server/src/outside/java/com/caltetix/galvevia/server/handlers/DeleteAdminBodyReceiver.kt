/*
 * Combines a URL parameter that has already been extracted with the request body, which is
 * deserialized as `type`, into one Pair for a route that takes both. The reified `Request` must be
 * Pair, or a 500 RouteError is raised. A body that cannot be converted becomes a 400 RouteError.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ApiRoute
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.KClass

suspend inline fun <reified Request> receiveDeleteAdminBody(route: ApiRoute, call: ApplicationCall, type: KClass<*>, urlParam: Any): Request {
    try {
        // Only the raw class is compared, so any `Pair<A, B>` passes whatever its type arguments
        // are. The RouteError thrown here escapes the catch below.
        if (Request::class != Pair::class)
            throw RouteError("Invalid request type for route ${route.verb} ${route.pattern}", HttpStatusCode.InternalServerError)
        println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${Request::class.simpleName} ~ ${typeInfo<Request>()}")
        return (urlParam to call.receive(type)) as Request
    } catch (e: ContentTransformationException) {
        throw RouteError("Malformed request body for ${route.verb} ${route.pattern}",
            HttpStatusCode.BadRequest)
    }
}
