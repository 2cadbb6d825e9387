package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.ApiRoute.ReqBodySource
import com.caltetix.galvevia.common.Elevation
import com.caltetix.galvevia.common.EmptyRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

/**
 * The unchecked cast is EmptyRequest to TReq, which only happens after TReq's class is compared
 * against EmptyRequest.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified TReq : Any, reified TRes : Any> Route.post(
    api: ApiRoute<TReq, TRes>,
    noinline handler: suspend (TReq) -> Pair<HttpStatusCode, TRes>
): Route {
    // Fails while the route is being registered rather than on each request, so a route declared
    // with any other elevation cannot be wired through this overload.
    require(api.elevation == Elevation.UN_AUTH) { "${api.verb} ${api.pattern} can only be used with ${api.elevation}" }

    // Extracts the request object from the call according to where the route expects its input
    val getter: suspend (ApplicationCall) -> TReq = if (TReq::class == EmptyRequest::class) {
        { _ -> EmptyRequest() as TReq }
    } else when (api.bodySource) {
        ReqBodySource.BODY -> { call ->
            try { call.receive<TReq>() }
            catch (e: ContentTransformationException) {
                // Only a body that cannot be converted to TReq becomes a 400; other exceptions
                // from receive propagate unchanged.
                throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
            }
        }
        ReqBodySource.PARAMS -> { call ->
            api.parseParams(call.parameters)
                ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
        ReqBodySource.QUERY -> { call ->
            api.parseQuery(call.request.queryParameters)
        }
        ReqBodySource.NON_BODY -> { call ->
            api.parseNonBody(call.request.queryParameters, call.parameters)
                ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
        ReqBodySource.NON_QUERY -> { call ->
            api.parseNonQuery(call.parameters, call.nonQueryBody(api))
                ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
    }

    return this.post(api.pattern, wrapHandler(handler, getter))
}
