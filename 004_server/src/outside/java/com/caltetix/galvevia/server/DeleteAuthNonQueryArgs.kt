/*
 * Turns a DELETE route into a handler that produces a (Uuid, body) pair from path parameters and
 * the request body. The handler passes the path parameters and a body callback to the route's
 * parseNonQuery. The callback receives a KClass and an already parsed url value, and reads the
 * body as that class.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.KClass
import kotlin.uuid.Uuid

private class DeleteAuthNonQueryArgs(
    private val route: DeleteGlobalRoute<*, *, *>,
) : suspend (ApplicationCall) -> Pair<Uuid, Any> {
    override suspend fun invoke(call: io.ktor.server.application.ApplicationCall): Pair<Uuid, Any> {
        // The callback pairs the url value it receives with the body that Ktor decodes as the
        // given class.
        val body: suspend (KClass<*>, Any) -> Pair<Uuid, Any> = { _kType, _urlParams ->
            try {
                // The bridged request type must be a (url params, body) pair
                if (Pair::class != Pair::class) {
                    throw RouteError("Invalid request type for route ${route.verb} ${route.pattern}", HttpStatusCode.InternalServerError)
                }
                println("Bridge: non-query args with url param ${_urlParams::class.simpleName} and body param ${_kType.simpleName}; TReq is ${Pair::class.simpleName} ~ ${typeInfo<Pair<Uuid, Any>>()}")
                (_urlParams to call.receive(_kType)) as Pair<Uuid, Any>
            } catch(e: ContentTransformationException) {
                // A body that cannot be converted to the requested class is reported as a client
                // error (400), not as a server fault.
                throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
            }
        }
        // Only path parameters are consulted here; a null result maps to 400.
        return route.parseNonQuery(call.parameters, body)
            ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
    }
}
