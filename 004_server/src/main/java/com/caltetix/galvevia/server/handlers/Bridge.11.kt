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

/**
 * Registers a GET route for [api] that requires an authenticated user.
 * The request object is extracted according to the route's body source.
 */
inline fun <reified TReq : Any, reified TRes> Route.getAuth(
    api: ApiRoute<TReq, TRes>,
    noinline handler: suspend (User, TReq) -> Pair<HttpStatusCode, TRes>
): Route {
    // A route of any other elevation fails here at registration, before any request arrives.
    if (api.elevation != Elevation.AUTH) {
        throw IllegalArgumentException("${api.verb} ${api.pattern} can only be used with ${api.elevation}")
    }

    // The request type is chosen once, when the route is registered. EmptyRequest skips every body
    // source, so body and parameters are never read for it.
    val reqExtract : suspend (ApplicationCall) -> TReq = when (TReq::class) {
        EmptyRequest::class -> { { EmptyRequest() as TReq } }
        else -> when (api.bodySource) {
            ApiRoute.ReqBodySource.BODY -> {
                { call ->
                    try {
                        call.receive(TReq::class)
                    } catch (_: ContentTransformationException) {
                        // A body that cannot be converted to TReq becomes a 400 RouteError instead
                        // of escaping as a conversion exception.
                        throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
                    }
                }
            }

            ApiRoute.ReqBodySource.PARAMS -> {
                { call -> api.parseParams(call.parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) }
            }

            // Unlike the other sources, a parseQuery result is returned without a null check.
            ApiRoute.ReqBodySource.QUERY -> {
                { call -> api.parseQuery(call.request.queryParameters) }
            }

            ApiRoute.ReqBodySource.NON_BODY -> {
                { call -> api.parseNonBody(call.request.queryParameters, call.parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) }
            }

            ApiRoute.ReqBodySource.NON_QUERY -> {
                { call ->
                    val nq = nonQueryLambda(api, call)
                    api.parseNonQuery(call.parameters, nq) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
                }
            }
        }
    }

    val fullHandler = authWrapper(handler, reqExtract)

    return get(api.pattern, fullHandler)
}
