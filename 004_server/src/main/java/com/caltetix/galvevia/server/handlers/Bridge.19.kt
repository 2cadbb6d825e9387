package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.ApiRoute.ReqBodySource
import com.caltetix.galvevia.common.Elevation
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.server.db.User
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.patch

// Registers a PATCH route that requires authentication. It reads the request according to the
// route's body source and then hands the result, with the user, to the route handler.
inline fun <reified TReq : Any, reified TRes : Any> Route.patchAuth(
    api : ApiRoute<TReq, TRes>,
    noinline handler : suspend (user : User, request : TReq) -> Pair<HttpStatusCode, TRes>
) : Route {
    // Checked once when the route is registered, so a route with any other elevation fails at
    // startup instead of on a request.
    require(api.elevation == Elevation.AUTH) { "${api.verb} ${api.pattern} can only be used with ${api.elevation}" }
    val readRequest : suspend ApplicationCall.() -> TReq = {
        if (TReq::class == EmptyRequest::class) {
            // The cast holds because TReq was just checked to be EmptyRequest, and nothing is read
            // from the call for it.
            @Suppress("UNCHECKED_CAST")
            EmptyRequest() as TReq
        } else when (api.bodySource) {
            // Only a failed body conversion becomes a 400 here; other exceptions from receive
            // propagate unchanged.
            ReqBodySource.BODY      -> { try { receive<TReq>() } catch (e: ContentTransformationException) { throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }
            ReqBodySource.PARAMS    -> api.parseParams(parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
            ReqBodySource.QUERY     -> api.parseQuery(request.queryParameters)
            ReqBodySource.NON_BODY  -> api.parseNonBody(request.queryParameters, parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
            ReqBodySource.NON_QUERY -> api.parseNonQuery(parameters, nonQueryBody(api, this)) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
    }
    return with(api) {
        patch(pattern) { authorizedBody(handler, readRequest) }
    }
}
