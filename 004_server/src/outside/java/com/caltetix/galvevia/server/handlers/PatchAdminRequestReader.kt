/*
 * Reads a non-query request body and pairs it with an already-parsed URL parameter, reporting
 * failures as RouteError tagged with the route's verb and pattern.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ApiRoute

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo

import kotlin.reflect.KClass

class PatchAdminRequestReader(
    val nonQueryArgs: ApiRoute,
    val call: ApplicationCall
) {
    @Suppress("UNCHECKED_CAST")
    suspend inline operator fun <UrlParam : Any, reified TReq : Any> invoke(type: KClass<*>, urlParam: UrlParam) : TReq {
        // Only the raw class is compared, so a wrong result type fails with 500 before the body is
        // read.
        if(TReq::class.java != Pair::class.java) {
            throw RouteError("Invalid request type for route ${nonQueryArgs.verb} ${nonQueryArgs.pattern}", HttpStatusCode.InternalServerError)
        }

        println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${TReq::class.simpleName} ~ ${typeInfo<TReq>()}")

        val body = try {
            call.receive(type as KClass<Any>)
        }
        catch (e: ContentTransformationException) {
            // A body that cannot be converted to the requested class is a client error, so it maps
            // to 400.
            throw RouteError("Malformed request body for ${nonQueryArgs.verb} ${nonQueryArgs.pattern}", HttpStatusCode.BadRequest)
        }

        return (urlParam to body) as TReq
    }

}
