/*
 * Returns the url parameter paired with the request body, which is received as the class given at
 * runtime. A request type that is not Pair raises a RouteError with status 500. A body that the
 * content conversion rejects raises one with status 400.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ApiRoute
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.KClass

// Pairs the url parameter with the request body, received as the given type.
internal suspend inline fun <reified TReq : Any> wrapperAuthArgs(
    route: ApiRoute, call: ApplicationCall, type: KClass<*>, urlParam: Any
) : TReq {
    // The reified check sees only the erased Pair class and not its type arguments.
    if (TReq::class != Pair::class)
        throw RouteError("Invalid request type for route ${route.verb} ${route.pattern}", HttpStatusCode.InternalServerError)

    println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${TReq::class.simpleName} ~ ${typeInfo<TReq>()}")

    // Widened to KClass<Any> so receive can take a class known only at runtime.
    @Suppress("UNCHECKED_CAST")
    val bodyType = type as KClass<Any>

    try {
        @Suppress("UNCHECKED_CAST")
        return (urlParam to call.receive(bodyType)) as TReq
    }
    catch (_: ContentTransformationException) {
        // Other exceptions thrown by receive are not caught here.
        throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
    }
}
