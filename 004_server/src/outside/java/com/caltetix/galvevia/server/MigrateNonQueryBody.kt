/*
 * Completes a non-query request by pairing URL arguments that were already parsed with the call's
 * body, decoded as the given class. The result is returned as TReq, which must be Pair.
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

suspend inline fun <reified TReq : Any> migrateNonQueryBody(
    apiRoute: ApiRoute,
    call: ApplicationCall,
    type: KClass<*>,
    urlArgs: Any,
): TReq {
    try {
        // Non-query requests are carried as a (url args, body) pair
        if (TReq::class.java != Pair::class.java) {
            // This is reported as a 500, unlike the 400 used for a malformed body.
            throw RouteError("Invalid request type for route ${apiRoute.verb} ${apiRoute.pattern}", HttpStatusCode.InternalServerError)
        }
        // These names are used only in the diagnostic line printed to stdout below.
        val name = urlArgs::class.simpleName
        val bodyName = type.simpleName
        val tName = TReq::class.simpleName

        println("Bridge: non-query args with url param ${name} and body param $bodyName; TReq is $tName ~ ${typeInfo<TReq>()}")

        // A body that cannot be converted to type raises ContentTransformationException, which is
        // mapped to a 400 below.
        val body = call.receive(type)
        // Generics are erased, so this cast checks only that the value is a Pair, not its element
        // types.
        return (urlArgs to body) as TReq
    } catch (e: ContentTransformationException) {
        throw RouteError("Malformed request body for ${apiRoute.verb} ${apiRoute.pattern}", HttpStatusCode.BadRequest)
    }
}
