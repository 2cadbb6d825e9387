/*
 * Builds the (url parameter, body) pair for admin routes that take both, receiving the body as the
 * runtime bodyType. adminNonQueryArgs then casts the untyped pair to its expected types.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.UserUpdateRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.KClass
import kotlin.uuid.Uuid

suspend fun adminNonQueryBody(
    route: ApiRoute<*, *>,
    call: ApplicationCall,
    bodyType: KClass<*>,
    urlParam: Any
) = try {
    // Only pair-shaped request types can combine a url parameter with a body
    val requestClass: KClass<*> = Pair::class
    if (requestClass != Pair::class) {
        throw RouteError("Invalid request type for route ${route.verb} ${route.pattern}", HttpStatusCode.InternalServerError)
    }
    // Writes the argument types to standard output on every call.
    println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${bodyType.simpleName}; TReq is ${Pair::class.simpleName} ~ ${typeInfo<Pair<Uuid, UserUpdateRequest>>()}")
    // The pair is typed Pair<Any, Any> because bodyType is known only at runtime.
    Pair<Any, Any>(
        urlParam,
        call.receive(bodyType)
    )
} catch (_: ContentTransformationException) {
    // Only conversion failures become 400, and any other exception propagates unchanged.
    throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}
