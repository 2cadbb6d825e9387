package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ApiRoute
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.KClass

suspend inline fun <reified TReq: Any> ApiRoute.nonQueryArgs(
    call: ApplicationCall,
    type: KClass<*>,
    urlParam: Any
): TReq {
    // The result is always built as a Pair, so any other TReq is a server-side wiring error and
    // gets a 500.
    if(TReq::class != Pair::class)
        throw RouteError("Invalid request type for route $verb $pattern", HttpStatusCode.InternalServerError)

    println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${TReq::class.simpleName} ~ ${typeInfo<TReq>()}")

    // TReq is a Pair here, so the (url param, body) pair is returned as TReq
    val reqParam = try {
        val t = call.receive(type)
        // Generic type arguments are erased, so this cast checks only that the result is a Pair,
        // not its element types.
        Pair(urlParam, t) as TReq
    } catch (_: ContentTransformationException) {
        throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
    }

    return reqParam
}
