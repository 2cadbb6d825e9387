package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.ApiRoute.ReqBodySource.*
import com.caltetix.galvevia.common.Elevation
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.server.db.User
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext

// Builds an admin-only route: it checks the route's elevation, picks how the request
// is read from the call according to the route's body source, and hands the result to the
// selector together with a wrapping handler.
inline fun <reified TReq: Any, TRes> Route.wrapperAdmin(api: ApiRoute<TReq, TRes>,
                                  selector: Route.(String, suspend RoutingContext.() -> Unit) -> Route,
                                  noinline wrapper: suspend (User, TReq) -> Pair<HttpStatusCode, TRes>
): Route {
    // A non-admin route fails here, at registration, before any request is served.
    if (api.elevation != Elevation.ADMIN) {
        throw IllegalArgumentException("${api.verb} ${api.pattern} can only be used with ${api.elevation}")
    }

    // The getter is picked once, when the route is built, so each request only runs the chosen
    // reader; an EmptyRequest route never touches the body or parameters.
    val getter: suspend ApplicationCall.() -> TReq = if (TReq::class == EmptyRequest::class) {
            { EmptyRequest() as TReq }
            // this is a comparison between the java.lang.Class of KClass<TReq> and the one of EmptyRequest
        // if given a TReq that isn't EmptyRequest, fall back to retrieving from req body/params/query/anywhere as needed
    } else when (api.bodySource) {
        BODY ->
            { try {
                // Only ContentTransformationException becomes a 400; any other exception from
                // receive propagates unchanged.
                receive<TReq>()
            } catch(e: ContentTransformationException) {
                throw RouteError("Malformed request body for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) // transform exception to 400
            } }
        // A null from the parser becomes a 400, as with NON_BODY and NON_QUERY.
        PARAMS ->
            { api.parseParams(parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) }
        // Unlike the other sources, the query result is returned without a null check.
        QUERY ->
            { api.parseQuery(request.queryParameters) }
        NON_BODY ->
            { api.parseNonBody(request.queryParameters, parameters) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) }
        NON_QUERY ->
            { api.parseNonQuery(parameters, nonQueryBridge(api, this)) ?: throw RouteError("Missing or malformed parameters for ${api.verb} ${api.pattern}", HttpStatusCode.BadRequest) }
    }

    return selector(api.pattern, wrapperAdminHandler(wrapper, getter))
}
