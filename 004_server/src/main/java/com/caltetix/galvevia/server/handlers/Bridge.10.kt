package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.Elevation
import com.caltetix.galvevia.common.EmptyRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/** Registers a GET route for an unauthenticated API route, reading the request according to its body source. */
inline fun <reified TReq : Any, reified TRes : Any> Route.get(api: ApiRoute<TReq, TRes>, noinline handler: suspend (TReq) -> Pair<HttpStatusCode, TRes>): Route {
    // Checked once, when the route is registered, so a route with any other elevation fails at
    // setup rather than on a request.
    require(api.elevation == Elevation.UN_AUTH) { "${api.verb} ${api.pattern} can only be used with ${api.elevation}" }

    // The reader is picked once per route, not per call; an EmptyRequest route never reads the
    // body or parameters, whatever its body source.
    val getter: suspend (ApplicationCall) -> TReq = if (TReq::class == EmptyRequest::class) {
        { EmptyRequest() as TReq }
    } else when (api.bodySource) {
        ApiRoute.ReqBodySource.BODY -> { call: ApplicationCall ->
            try { call.receive<TReq>() }
            catch (_: ContentTransformationException) {
                // A body that can't be converted to TReq becomes a 400 RouteError naming the
                // route.
                throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
            }
        }
        ApiRoute.ReqBodySource.PARAMS -> { call: ApplicationCall ->
            api.parseParams(call.parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
        ApiRoute.ReqBodySource.QUERY -> { call: ApplicationCall -> api.parseQuery(call.request.queryParameters) }
        ApiRoute.ReqBodySource.NON_BODY -> { call: ApplicationCall ->
            api.parseNonBody(call.request.queryParameters, call.parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
        ApiRoute.ReqBodySource.NON_QUERY -> { call: ApplicationCall ->
            // The body is only read when the parser asks for it
            api.parseNonQuery(call.parameters) { _, _ ->
                try { call.receive<TReq>() }
                catch (_: ContentTransformationException) {
                    throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
                }
            } ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
    }

    return get(api.pattern) {
        // A RouteError from reading the request is thrown before the handler runs; the handler's
        // status is sent unchanged.
        val (status, response) = handler(getter(call))
        call.respond(status, response)
    }
}
