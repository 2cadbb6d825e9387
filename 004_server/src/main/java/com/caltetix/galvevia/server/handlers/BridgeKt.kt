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
import io.ktor.server.routing.post

// Registers a POST route for an authenticated API route. The request is read as TReq from the
// body, the parameters or the query, depending on the route's body source.
inline fun <reified TReq: Any, TRes: Any> Route.postAuth(api: ApiRoute<TReq, TRes>, noinline handler: suspend (User, TReq) -> Pair<HttpStatusCode, TRes>): Route {
    // Rejects routes whose elevation is not AUTH when the route is registered, so a misconfigured
    // route fails at startup instead of on each request.
    if (api.elevation != Elevation.AUTH) throw IllegalArgumentException("${api.verb} ${api.pattern} can only be used with ${api.elevation}")
    // An EmptyRequest type is built directly and never reads the call, whatever the route's body
    // source is.
    return post(api.pattern, authHandler(handler,
        if (TReq::class == EmptyRequest::class) { { _ -> EmptyRequest() as TReq } }
        else when (api.bodySource){
            ReqBodySource.BODY -> { call: ApplicationCall ->
                // get body of type TReq
                try {
                    call.receive<TReq>()
                } catch (e: ContentTransformationException) {
                    // A body that cannot be converted to TReq becomes a 400 RouteError. Other
                    // exceptions from receive pass through unchanged.
                    throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
                }
            }
            // A null parse result here, and in the two branches below, is answered with 400.
            ReqBodySource.PARAMS -> { call: ApplicationCall ->
                call.let { api.parseParams(it.parameters) } ?: throw RouteError(
                    "Missing or malformed parameters for ${api.verb} ${api.pattern}",
                    HttpStatusCode.BadRequest
                )
            }
            ReqBodySource.QUERY -> { call: ApplicationCall ->
                api.parseQuery(call.request.queryParameters)
            }
            ReqBodySource.NON_BODY -> { call: ApplicationCall ->
                call.let {
                    api.parseNonBody(it.request.queryParameters, it.parameters)
                } ?: throw RouteError(
                    "Missing or malformed parameters for ${api.verb} ${api.pattern}",
                    HttpStatusCode.BadRequest
                )
            }
            ReqBodySource.NON_QUERY -> { call: ApplicationCall ->
                call.let { api.parseNonQuery(it.parameters, nonQueryHandler(api, it)) } ?: throw RouteError(
                    "Missing or malformed parameters for ${api.verb} ${api.pattern}",
                    HttpStatusCode.BadRequest
                )
            }
        }
    ))
}
