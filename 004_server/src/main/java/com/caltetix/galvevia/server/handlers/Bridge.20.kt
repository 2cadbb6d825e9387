package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.Elevation
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.server.db.User
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.patch

// Registers an admin-only PATCH route. The request object is read from the call according to the
// route's body source; missing or malformed input is reported as a 400 RouteError.
inline fun <reified TReq: Any, reified TRes> Route.patchAdmin(
    api: ApiRoute<TReq, TRes>,
    noinline handler: suspend (User, TReq) -> Pair<HttpStatusCode, TRes>
): Route {
    // Checked once, when the route is registered, so a route declared with any other elevation
    // fails at startup instead of being served under the admin guard.
    if (api.elevation != Elevation.ADMIN)
        throw IllegalArgumentException("${api.verb} ${api.pattern} can only be used with ${api.elevation}")

    // EmptyRequest routes skip the body source entirely and get a fresh instance without reading
    // the call; the cast holds because the classes match.
    val getter: suspend (ApplicationCall) -> TReq? = if (TReq::class == EmptyRequest::class) {
        {
            _ -> EmptyRequest() as TReq
        }
    } else when (api.bodySource) {
        // Only ContentTransformationException becomes a 400; any other failure from receive
        // propagates unchanged.
        ApiRoute.ReqBodySource.BODY -> {
            { call ->
                try { call.receive<TReq>() } catch (_: ContentTransformationException) {
                    throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
                }
            }
        }
        ApiRoute.ReqBodySource.PARAMS -> {
            { call -> api.parseParams(call.parameters)
                ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
            }
        }
        // Unlike the other sources, a null from parseQuery is returned as is rather than turned
        // into a 400.
        ApiRoute.ReqBodySource.QUERY -> {
            { call -> api.parseQuery(call.request.queryParameters) }
        }
        ApiRoute.ReqBodySource.NON_BODY -> {
            { call ->
                api.parseNonBody(call.request.queryParameters, call.parameters)
                    ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
            }
        }
        ApiRoute.ReqBodySource.NON_QUERY -> {
            { call ->
                api.parseNonQuery(call.parameters) { type, _ ->
                    try { call.receive(type) } catch (_: ContentTransformationException) {
                        throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
                    }
                }
                    ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
            }
        }
    }

    return patch(api.pattern, adminHandler(handler, getter))
}
