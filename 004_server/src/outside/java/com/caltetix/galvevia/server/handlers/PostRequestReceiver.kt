/*
 * Reads a POST body of a runtime-chosen class and returns it paired with a value taken from the
 * URL, cast to the caller's reified TReq. TReq is checked up front and used only for that final
 * cast.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ApiRoute

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo

import kotlin.reflect.KClass

class PostRequestReceiver(@PublishedApi internal val route: ApiRoute, @PublishedApi internal val call: ApplicationCall) {
    // Pairs the URL parameter with the body received as `type`; TReq must be a Pair
    suspend inline fun <reified TReq : Any> receive(type: KClass<*>, urlParam: Any): TReq {
        return try {
            if (TReq::class != Pair::class)
                // This reports a 500 because TReq is fixed by server code at compile time, not by
                // the request.
                throw RouteError("Invalid request type for route ${route.verb} ${route.pattern}", HttpStatusCode.InternalServerError)
            println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${TReq::class.simpleName} ~ ${typeInfo<TReq>()}")

            (urlParam to call.receive(type)) as TReq
        } catch (_: ContentTransformationException) {
            // Only body conversion failures become a 400; other exceptions propagate unchanged.
            throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
        }
    }
}
