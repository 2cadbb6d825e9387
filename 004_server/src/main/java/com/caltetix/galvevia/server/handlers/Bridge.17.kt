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
import io.ktor.server.routing.delete

/**
 * TReq is reified so its class can be compared with EmptyRequest and passed to receive.
 */
inline fun <reified TReq : Any, reified TRes> Route.deleteAdmin(
    api: ApiRoute<TReq, TRes>,
    noinline handler: suspend (User, TReq) -> Pair<HttpStatusCode, TRes?>
): Route {
    // Checked once when the route is registered, so a non-admin route fails at startup instead of
    // on a request.
    require(api.elevation == Elevation.ADMIN) { "${api.verb} ${api.pattern} can only be used with ${api.elevation}" }
    // Reads the request arguments from wherever this route declares them
    val getter: suspend ApplicationCall.() -> TReq =
        if(TReq::class == EmptyRequest::class) { { EmptyRequest() as TReq } }
        else when(api.bodySource) {
            ApiRoute.ReqBodySource.BODY -> { {
                // A body that cannot be converted to TReq becomes a 400 instead of escaping as a
                // server error.
                try { receive(TReq::class) }
                catch(e: ContentTransformationException) { throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) }
            } }
            // A null from the parameter parser means missing or malformed arguments and becomes a
            // 400.
            ApiRoute.ReqBodySource.PARAMS -> { { api.parseParams(parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }
            ApiRoute.ReqBodySource.QUERY -> { { api.parseQuery(request.queryParameters) } }
            ApiRoute.ReqBodySource.NON_BODY -> { { api.parseNonBody(request.queryParameters, parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }
            ApiRoute.ReqBodySource.NON_QUERY -> { { api.parseNonQuery(parameters, nonQueryHandler(api, this)) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }
        }
    return delete(api.pattern, wrapperAdmin(handler, getter))
}
