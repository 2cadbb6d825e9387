/*
 * Wraps an already parsed URL parameter and the deserialized request body of a Ktor call into a
 * Pair, turning bad bodies and unsupported target types into RouteErrors.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ApiRoute
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.KClass

class AuthBodyReceiver(@PublishedApi internal val route: ApiRoute, @PublishedApi internal val call: ApplicationCall) {
    // TReq must be a Pair of the url parameter and the received body
    suspend inline operator fun <reified TReq: Any> invoke(type: KClass<*>, urlParam: Any): TReq {
        // Reified TReq makes this runtime check possible, but only the erased Pair class is
        // compared, so the type arguments are never verified.
        if(TReq::class == Pair::class)
            return try {
                println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${TReq::class.simpleName} ~ ${typeInfo<TReq>()}")
                (urlParam to call.receive(type)) as TReq
            } catch (e: ContentTransformationException) {
                // A body that cannot be converted to type gives a 400 naming the route.
                throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
            }
        else throw RouteError("Invalid request type for route ${route.verb} ${route.pattern}", HttpStatusCode.InternalServerError)
    }
}
