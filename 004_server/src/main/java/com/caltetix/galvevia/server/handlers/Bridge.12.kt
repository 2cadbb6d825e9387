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
import io.ktor.server.routing.get

/*
 * Builds an admin-only GET route for an API definition: it checks the elevation,
 * picks how the request is read from its body source, and registers the handler
 * under the route's pattern.
 */
inline fun <reified TReq : Any, TRes> Route.getAdmin(
    api: ApiRoute<TReq, TRes>,
    noinline handler: suspend (user: User, req: TReq) -> Pair<HttpStatusCode, TRes>
): Route {
    // Runs once when the route is registered, so a non-admin API definition fails at startup
    // rather than on a request.
    require(api.elevation == Elevation.ADMIN) { "${api.verb} ${api.pattern} can only be used with ${api.elevation}" }
    // The reader is chosen once here and reused for every call; EmptyRequest skips the body source
    // entirely, and the cast holds because the classes are equal.
    val reader: suspend (ApplicationCall) -> TReq =
        if (TReq::class == EmptyRequest::class) {
            { EmptyRequest() as TReq }
        } else {
            when (api.bodySource) {
                ApiRoute.ReqBodySource.BODY -> { call ->
                    try { call.receive(TReq::class) } catch (_: ContentTransformationException) {
                        // Only conversion failures become 400; other exceptions from receive
                        // propagate unchanged.
                        throw RouteError("Malformed request body for ${api.verb} ${api.pattern}",
                            HttpStatusCode.BadRequest)
                    }
                }
                ApiRoute.ReqBodySource.PARAMS -> { call ->
                    api.parseParams(call.parameters)
                        ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}",
                            HttpStatusCode.BadRequest)
                }
                ApiRoute.ReqBodySource.QUERY -> { call ->
                    api.parseQuery(call.request.queryParameters)
                }
                // Reads both query and path parameters.
                ApiRoute.ReqBodySource.NON_BODY -> { call ->
                    api.parseNonBody(call.request.queryParameters, call.parameters)
                        ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}",
                            HttpStatusCode.BadRequest)
                }
                // The body is received only if parseNonQuery invokes this callback, whose two
                // arguments are ignored; a null result still gives 400 after a successful body
                // read.
                ApiRoute.ReqBodySource.NON_QUERY -> { call ->
                    // The remaining part of the request is read from the body
                    api.parseNonQuery(call.parameters) { _, _ ->
                        try { call.receive(TReq::class) } catch (_: ContentTransformationException) {
                            throw RouteError("Malformed request body for ${api.verb} ${api.pattern}",
                                HttpStatusCode.BadRequest)
                        }
                    }
                        ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}",
                            HttpStatusCode.BadRequest)
                }
            }
        }

    return get(api.pattern, getAdminHandler(handler, reader))
}
