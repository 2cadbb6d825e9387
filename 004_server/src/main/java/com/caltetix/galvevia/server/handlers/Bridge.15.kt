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
import io.ktor.server.routing.delete

/**
 * Registers a DELETE route only for UN_AUTH routes; any other elevation fails at registration,
 * before the server serves requests.
 */
inline fun <reified TReq, reified TRes> Route.delete(api: ApiRoute<TReq, TRes>, noinline handler: suspend (TReq) -> Pair<HttpStatusCode, TRes>): Route {
    if (api.elevation != Elevation.UN_AUTH)
        throw IllegalArgumentException("${api.verb} ${api.pattern} can only be used with ${api.elevation}")

    // The request extractor is chosen once at registration, not per call. EmptyRequest skips the
    // body source entirely.
    val getter: suspend (ApplicationCall) -> TReq = if (TReq::class == EmptyRequest::class) {
        { EmptyRequest() as TReq }
    } else when (api.bodySource) {
        // A body that can't be converted becomes a 400 RouteError instead of escaping as
        // ContentTransformationException.
        ApiRoute.ReqBodySource.BODY -> { call -> try { call.receive<TReq>() } catch (e: ContentTransformationException) { throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }
        ApiRoute.ReqBodySource.PARAMS -> { call ->
            api.parseParams(call.parameters)
                ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
        ApiRoute.ReqBodySource.QUERY -> { call -> api.parseQuery(call.request.queryParameters) }
        ApiRoute.ReqBodySource.NON_BODY -> { call ->
            api.parseNonBody(call.request.queryParameters, call.parameters)
                ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
        ApiRoute.ReqBodySource.NON_QUERY -> { call ->
            api.parseNonQuery(call.parameters) { _, _ -> call.receive<TReq>() }
                ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest)
        }
    }

    return delete(api.pattern) {
        val request = getter(call)
        // The handler picks the response status as well as the body.
        val (status, response) = handler(request)
        call.respond(status, response)
    }
}
