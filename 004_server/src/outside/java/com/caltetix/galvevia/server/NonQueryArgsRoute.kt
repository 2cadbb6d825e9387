/*
 * Builds the request for routes that take both a URL parameter and a body. The code passes a
 * callback to the route's parseNonQuery, gets back the parsed URL Uuid and the body's type, and
 * returns the pair (urlParam, body). If parseNonQuery yields null, the caller gets a 400
 * RouteError. A body that cannot be converted also gives a 400.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import kotlin.Pair
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
internal class NonQueryArgsRoute<TPar : Any>(private val route: ApiRoute<Pair<Uuid, TPar>, *>) : suspend (ApplicationCall) -> Pair<Uuid, TPar> {
    override suspend fun invoke(call: ApplicationCall): Pair<Uuid, TPar> {
        return route.parseNonQuery(call.parameters) { type, urlParam ->
            try {
                // The request type of a route with URL and body parameters has to be a pair of both
                if (Pair::class != Pair::class) {
                    throw RouteError(
                        "Invalid request type for route ${route.verb} ${route.pattern}",
                        HttpStatusCode.InternalServerError,
                    )
                }
                println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${Pair::class.simpleName} ~ ${typeInfo<Pair<Uuid, Any>>()}")
                @Suppress("UNCHECKED_CAST")
                val p = (urlParam to call.receive(type)) as Pair<Uuid, TPar>

                p
            } catch (_: ContentTransformationException) {
                // This catch sits inside the callback, so body errors are reported separately from
                // the missing-parameter case below.
                throw RouteError(
                    "Malformed request body for ${route.verb} ${route.pattern}",
                    HttpStatusCode.BadRequest,
                )
            }
        } ?: throw RouteError(
            "Missing or malformed parameters for ${route.verb} ${route.pattern}",
            HttpStatusCode.BadRequest,
        )
    }
}

/**
 * A variant that hands parseNonQuery the bound invoke of a NonQueryArgsLambda built from this
 * route and call. A null result is mapped to the same 400 error.
 */
class NonQueryArgsLambdaRoute<TBody>(val route: ApiRoute<Pair<Uuid, TBody>, *>) {
    suspend operator fun invoke(call: ApplicationCall): Pair<Uuid, TBody> =
        route.parseNonQuery(call.parameters, NonQueryArgsLambda(route, call)::invoke)
            ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}
