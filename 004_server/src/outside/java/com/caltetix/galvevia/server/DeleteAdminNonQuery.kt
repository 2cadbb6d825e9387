/*
 * Reads a DeleteAdmin request whose arguments are a URL parameter plus a request body, and returns
 * the two as a Pair. Both functions use Ktor's receive to deserialize the body. A
 * ContentTransformationException from receive becomes a 400 RouteError, and so do missing or
 * malformed parameters.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import kotlin.uuid.Uuid
import kotlin.reflect.KClass

suspend fun ApplicationCall.parseDeleteAdminNonQuery(route: ApiRoute.DeleteAdmin): Pair<Uuid, Any>? {
    // parseNonQuery is given the call's parameters and a lambda that takes the body class and the
    // parsed URL parameter. The lambda's Pair is returned, and a null from parseNonQuery is turned
    // into a 400.
    return route.parseNonQuery(this.parameters) { type, up ->
        try {
            // The body is paired with the URL parameter, so the request type must be a Pair
            if (Pair::class != Pair::class) {
                throw RouteError("Invalid request type for route ${route.verb} ${route.pattern}", HttpStatusCode.InternalServerError)
            }
            println("Bridge: non-query args with url param ${up::class.simpleName} and body param ${type.simpleName}; TReq is ${Pair::class.simpleName} ~ ${typeInfo<Pair<Uuid, Any>>()}")
            // The body is received as the runtime class that parseNonQuery supplies, so the cast
            // to Pair<Uuid, Any> is unchecked.
            Pair(up, receive(type)) as Pair<Uuid, Any>
        } catch (e: ContentTransformationException) {
            // A body that cannot be converted to the requested type is reported as a client error
            // instead of escaping as a Ktor exception.
            throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
        }
    } ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}

/**
 * Unlike the function above, this one parses no parameters itself. The caller supplies the body
 * class and an already parsed urlParam, and this function only receives the body and pairs it with
 * that value.
 */
suspend fun <Body: Any> ApiRoute<Uuid, *, *, Body?>.deleteAdminNonQuery(
  call: ApplicationCall,
  type: KClass<out Body>,
  urlParam: Any
): Pair<Uuid, Any> {
  val TRes = Pair::class.java
  // The response type must be a pair of the URL parameter and the received body
  if (TRes == Pair::class.java)
    @Suppress("UNCHECKED_CAST")
    return run {
      println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${Pair::class.simpleName} ~ ${typeInfo<Pair<Uuid, Any>>()}")
      try {
        // The `to` call puts urlParam first and the deserialized body second.
        urlParam to call.receive(type)
      } catch (e: ContentTransformationException) {
        throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
      }
    } as Pair<Uuid, Any>
  else throw RouteError("Invalid request type for route $verb $pattern", HttpStatusCode.InternalServerError)
}
