/*
 * Combines a non-query route's URL parameter and its received request body into one Pair-typed
 * request value, either through a returned suspend lambda or through a direct suspend call. Both
 * forms accept only Pair as TReq and report any other type as an internal server error.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ApiRoute
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.KClass

// Builds a handler that pairs the URL parameter with the request body received as the given type.
inline fun <reified TReq : Any> ApiRoute<*, *>.nonQueryArgs(call: ApplicationCall): suspend (KClass<*>, Any) -> TReq = { type, urlParam ->
    try {
        // Only the raw class is compared, since Pair's element types are erased and not checked
        // here.
        if (TReq::class.java == Pair::class.java) {
            println("Bridge: non-query args with url param ${urlParam::class.simpleName} " +
                        "and body param ${type.simpleName}; TReq is ${TReq::class.simpleName} ~ ${typeInfo<TReq>()}")
            (urlParam to call.receive(type)) as TReq
        } else {
            throw RouteError("Invalid request type for route $verb $pattern", HttpStatusCode.InternalServerError)
        }
    } catch (e: ContentTransformationException) {
        // A body that fails conversion is the client's error, hence 400 rather than 500.
        throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
    }
}

suspend inline fun <reified TReq: Any> ApiRoute<*, *>.nonQueryArgs(
    call: ApplicationCall,
    type: KClass<*>,
    urlParam: Any
): TReq {
    // Checked before the body is received, so a wrong TReq fails without reading the request.
    if(TReq::class != Pair::class)
        throw RouteError("Invalid request type for route $verb $pattern", HttpStatusCode.InternalServerError)

    println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${TReq::class.simpleName} ~ ${typeInfo<TReq>()}")

    // TReq is a Pair here, so the (url param, body) pair is returned as TReq
    val reqParam = try {
        val t = call.receive(type)
        // The URL parameter comes first and the received body second.
        Pair(urlParam, t) as TReq
    } catch (_: ContentTransformationException) {
        throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
    }

    return reqParam
}
