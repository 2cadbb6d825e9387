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
import io.ktor.server.routing.RoutingContext

inline fun <reified TReq : Any, reified TRes : Any> Route.wrapper(api: ApiRoute<TReq, TRes>, selector: (Route).(String, suspend RoutingContext.() -> Unit) -> Route, crossinline wrapper: suspend (TReq) -> Pair<HttpStatusCode, TRes>): Route {
    // Checked once at route registration, so a route that needs another elevation fails at startup
    // instead of on a request.
    require(api.elevation == Elevation.UN_AUTH) { "${api.verb} ${api.pattern} can only be used with ${api.elevation}" }
    // Reads the request out of the call, depending on where the route takes its input from
    val getter: suspend ApplicationCall.() -> TReq = if (TReq::class == EmptyRequest::class) {
        { EmptyRequest() as TReq }
    } else when (api.bodySource) {
        // A body that cannot be deserialized into TReq becomes a RouteError with 400 Bad Request.
        ApiRoute.ReqBodySource.BODY -> { { try { receive<TReq>() } catch (e: ContentTransformationException) { throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } } }
        ApiRoute.ReqBodySource.PARAMS -> { { api.parseParams(parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }
        ApiRoute.ReqBodySource.QUERY -> { { api.parseQuery(request.queryParameters) } }
        ApiRoute.ReqBodySource.NON_BODY -> { { api.parseNonBody(request.queryParameters, parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }
        ApiRoute.ReqBodySource.NON_QUERY -> { {
            // Keeps the ApplicationCall reachable so the body callback passed to parseNonQuery can
            // receive the body.
            val call = this
            api.parseNonQuery(parameters) { _, _ ->
                try { call.receive<TReq>() } catch (e: ContentTransformationException) { throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) }
            } ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        } }
    }

    return selector(api.pattern) {
        // The request is parsed before the handler runs, so any parsing RouteError is thrown
        // before wrapper is called.
        val (status, response) = wrapper(getter(call))
        call.respond(status, response)
    }
}
