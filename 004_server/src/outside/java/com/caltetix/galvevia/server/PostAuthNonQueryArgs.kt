/*
 * Builds a route's request as a Pair of an already-parsed URL value and a body deserialized to a
 * class chosen at runtime. Failures become RouteError statuses.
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

suspend inline fun <
        reified TReq : Any,
        TResp : Any
> ApiRoute<TReq, TResp>.postAuthNonQueryArgs(call: ApplicationCall, type: KClass<Any>, urlParam: Any): TReq {
    // Only routes whose request type is Pair are accepted. Any other TReq is a route setup problem
    // on the server, so it answers 500 rather than blaming the client.
    if(TReq::class == Pair::class)
        println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${TReq::class.simpleName} ~ ${typeInfo<TReq>()}")
    else
        throw RouteError("Invalid request type for route $verb $pattern", HttpStatusCode.InternalServerError)

    return try {
        (urlParam to call.receive(type)) as TReq
    } catch (e: ContentTransformationException) {
        // A body that cannot be converted to type is bad client input, hence 400.
        throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
    }
}
