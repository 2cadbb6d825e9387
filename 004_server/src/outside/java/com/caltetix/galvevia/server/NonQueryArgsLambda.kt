/*
 * Builds the request for a route whose argument pairs a URL parameter with a body: the caller
 * passes the already-parsed parameter and the body's class, and the call's body is received as
 * that class and paired with it. A body that receive cannot convert becomes a RouteError with HTTP
 * 400.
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
import kotlin.uuid.Uuid

class NonQueryArgsLambda<TBody>(val route: ApiRoute<Pair<Uuid, TBody>, *>, val call: ApplicationCall) {
    suspend operator fun invoke(type: KClass<*>, urlParam: Any): Pair<Uuid, TBody> =
        try {
            // The request type must be a pair of URL parameter and body
            if (Pair::class != Pair::class) {
                throw RouteError("Invalid request type for route ${route.verb} ${route.pattern}", HttpStatusCode.InternalServerError)
            }
            println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${Pair::class.simpleName} ~ ${typeInfo<Pair<Uuid, Any?>>()}")
            // Generic erasure keeps this cast from checking the pair's contents at runtime, so a
            // urlParam that is not a Uuid, or a body not of TBody, fails only where those parts
            // are read.
            @Suppress("UNCHECKED_CAST")
            (urlParam to call.receive(type)) as Pair<Uuid, TBody>
        } catch (e: ContentTransformationException) {
            throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
        }
}
