package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ApiRoute
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.patch
import kotlin.Pair

/**
 * Unchecked, so handlers need not declare it; it carries the HTTP status code to pair with the
 * message when thrown.
 */
class RouteError(message: String, val code: HttpStatusCode): RuntimeException(message)

/**
 * Registers [api] as a PATCH route on this [Route].
 * The request value is read according to the route's body source and passed to [handler];
 * only unauthenticated routes are accepted.
 */
inline fun <reified TReq, reified TRes> Route.patch(
	api: ApiRoute<TReq, TRes>,
	noinline handler: suspend (TReq) -> Pair<HttpStatusCode, TRes>
): Route = wrapper(api, handler, Route::patch)
