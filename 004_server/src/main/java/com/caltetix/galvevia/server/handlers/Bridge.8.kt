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
import io.ktor.server.routing.RoutingContext

// Builds an authenticated route: the request is parsed according to the route's body source
// and passed, together with the user, to the wrapper.
inline fun <reified TReq, TRes> Route.wrapperAuth(
    api: ApiRoute<TReq, TRes>,
    selector: Route.(pattern: String, body: suspend RoutingContext.() -> Unit) -> Route,
    crossinline wrapper: suspend (user: User, req: TReq) -> Pair<HttpStatusCode, TRes>
): Route {
    // Checked while the route is being built, so a route with the wrong elevation fails at setup
    // with IllegalArgumentException, not on a request.
    require(api.elevation == Elevation.AUTH) {
        "${api.verb} ${api.pattern} can only be used with ${api.elevation}"
    }

    // For EmptyRequest the body source is ignored and nothing is read from the call.
    @Suppress("UNCHECKED_CAST")
    val reqGetter: suspend ApplicationCall.() -> TReq = if (TReq::class == EmptyRequest::class) {
        { EmptyRequest() as TReq } // TReq is EmptyRequest here, checked above.
    } else {
        // The parsing strategy is chosen once per route, not per request. A null result from a
        // parser becomes a 400 RouteError.
        when (api.bodySource) {
            ApiRoute.ReqBodySource.BODY -> {
                {
                    try {
                        receive<TReq>()
                    } catch (_: ContentTransformationException) {
                        // Only content-transformation failures become a 400. Any other exception
                        // from receive propagates unchanged.
                        throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
                    }
                }
            }
            ApiRoute.ReqBodySource.PARAMS -> {
                {
                    api.parseParams(parameters)
                        ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
                }
            }
            ApiRoute.ReqBodySource.QUERY -> {
                { api.parseQuery(request.queryParameters) }
            }
            ApiRoute.ReqBodySource.NON_BODY -> {
                {
                    api.parseNonBody(request.queryParameters, parameters)
                        ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
                }
            }
            ApiRoute.ReqBodySource.NON_QUERY -> {
                {
                    api.parseNonQuery(parameters, nonQueryValue(api, this))
                        ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
                }
            }
        }
    }

    return selector(api.pattern, authHandler(wrapper, reqGetter))
}
