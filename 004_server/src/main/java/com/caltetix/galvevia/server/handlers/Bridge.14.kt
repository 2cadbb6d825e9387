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
import io.ktor.server.routing.post

/**
 * TReq must be reified so the body can be received as TReq and compared against EmptyRequest.
 */
inline fun <reified TReq, TRes> Route.postAdmin(
    api: ApiRoute<TReq, TRes>,
    noinline handler: suspend (User, TReq) -> Pair<HttpStatusCode, TRes>,
): Route {
    // Fails when the route is registered rather than per request, so a non-admin route can never
    // be wired through here.
    require(api.elevation == Elevation.ADMIN) { "${api.verb} ${api.pattern} can only be used with ${api.elevation}" }

    // Builds the request object from the part of the call the route reads it from.
    val body: suspend io.ktor.server.application.ApplicationCall.() -> TReq = if (TReq::class == EmptyRequest::class) {
        { EmptyRequest() as TReq }
    } else {
        when (api.bodySource) {
            // A body that cannot be converted becomes a 400 RouteError instead of propagating.
            ApiRoute.ReqBodySource.BODY ->
                { try { receive<TReq>() } catch (e: ContentTransformationException) { throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) } }

            ApiRoute.ReqBodySource.QUERY ->
                { api.parseQuery(request.queryParameters) }

            ApiRoute.ReqBodySource.PARAMS ->
                { api.parseParams(parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) }

            ApiRoute.ReqBodySource.NON_BODY ->
                { api.parseNonBody(request.queryParameters, parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) }

            // A body that cannot be read as text is passed as null, leaving parseNonQuery to
            // decide whether that is acceptable.
            ApiRoute.ReqBodySource.NON_QUERY ->
                { api.parseNonQuery(parameters) { runCatching { receive<String>() }.getOrNull() } ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) }
        }
    }

    return post(api.pattern, postAdminWrapper(handler, body))
}
