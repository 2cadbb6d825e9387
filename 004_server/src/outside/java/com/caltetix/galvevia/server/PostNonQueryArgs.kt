/*
 * Builds the request value for routes whose request is a url parameter paired with a body, from a
 * Ktor call. parseNonQuery reads the call's parameters and passes the body type and url parameter
 * to a lambda that receives the body; a null result becomes a 400 RouteError.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.RefreshRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo

/** Extracts a (urlParam, body) pair from the parameters and body of [call]. */
public suspend fun ApiRoute.postNonQueryArgs(call: ApplicationCall): RefreshRequest =
    parseNonQuery(call.parameters) { type, urlParam -> parseNonQueryBody(call, type, urlParam) }
        ?: throw RouteError(
            "Missing or malformed parameters for $verb $pattern",
            HttpStatusCode.BadRequest,
        )

suspend inline fun <reified TReq : Any> ApiRoute<*, *, TReq, *>.postNonQueryArgs(call: ApplicationCall): TReq {
    return parseNonQuery(call.parameters) { type, urlParam ->
        try {
            // The request type must be a (url param, body) pair
            if (TReq::class != Pair::class) {
                // A TReq other than Pair is a server-side route mismatch rather than a client
                // error, hence 500.
                throw RouteError(
                    "Invalid request type for route $verb $pattern",
                    HttpStatusCode.InternalServerError
                )
            }

            println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${TReq::class.simpleName} ~ ${typeInfo<TReq>()}")
            // Only TReq's class is checked above, so the pair's element types are not checked
            // against TReq's type arguments.
            @Suppress("UNCHECKED_CAST")
            (urlParam to call.receive(type)) as TReq
        } catch(e: ContentTransformationException) {
            // call.receive failing to convert the body is treated as the client's fault.
            throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
        }
    } ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
}
