/*
 * Deserializes the request body straight into TReq. The function is inline with a reified
 * parameter, so TReq's class is available at runtime.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive

suspend inline fun <
        reified TReq : Any,
        TResp : Any
> ApiRoute<TReq, TResp>.postAuthReceiveBody(call: ApplicationCall): TReq {
    return try {
        call.receive(TReq::class)
    } catch (e: ContentTransformationException) {
        // A body that fails conversion is bad client input, so it becomes a 400 naming the route.
        throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
    }
}
