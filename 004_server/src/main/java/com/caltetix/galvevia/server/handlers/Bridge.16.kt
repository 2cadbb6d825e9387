package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.db.User
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete

/**
 * Configures a DELETE route that requires authentication.
 * The [handler] function will be reachable at the pattern specified in [api], and requires the user to be authenticated.
 * The [ApiRoute.ReqBodySource]-specific parameters needed for [api.ReqBodySource] will be loaded automatically.
 * The request body will be parsed into an object of type [TReq] if required.
 *
 * [TReq] may be overridden to `EmptyRequest` iff no body parameters are expected for the given request (e.g. no body, query, or non-body parameters).
 *
 * [handler] may throw a [RouteError] to indicate a non-standard error status code or message.
 *
 * @param api The API route definition.
 * @param handler The function to be called when a DELETE request is received at the specified pattern for this route.
 *                The user authenticated with the request, as well as parsed request parameters as per above will be passed as arguments.
 * @return The route that was configured.
 */
inline fun <reified TReq: Any, TRes> Route.deleteAuth(
    api: ApiRoute<TReq, TRes>,
    noinline handler: suspend (User, TReq) -> Pair<HttpStatusCode, TRes>
): Route {
    // Checks the elevation, builds the request parser for the body source and registers the handler.
    return wrapperAuth(api, handler, Route::delete)
}
