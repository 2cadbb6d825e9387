/*
 * Extension functions on ApiRoute that build a route's request value TReq from a Ktor call,
 * reading path parameters, query parameters, the body, a pair of both, or nothing. Parsing goes to
 * parseParams, parseQuery, parseNonBody and parseNonQuery. Null parse results and body conversion
 * failures become RouteError with status 400 and the route's verb and pattern. Reified TReq lets
 * receive and the class check see the concrete type.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ApiRoute
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo

suspend inline fun <reified TReq, TRes> ApiRoute<TReq, TRes>.paramArgs(call : ApplicationCall): TReq {
    // A null from parseParams becomes a 400 RouteError.
    return call.parameters.parseParams() ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
}

suspend inline fun <reified TReq, TRes> ApiRoute<TReq, TRes>.queryArgs(call: ApplicationCall): TReq {
    return call.request.queryParameters.parseQuery()
}

suspend inline fun <reified TReq, TRes> ApiRoute<TReq, TRes>.bodyArgs(call: ApplicationCall): TReq {
    return try {
        call.receive<TReq>()
    } catch (e: ContentTransformationException) {
        throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
    }
}

/**
 * Ignores the call and returns null, for routes whose request type is nullable.
 */
fun <TReq, TRes> ApiRoute<TReq?, TRes>.nilArgs(call: ApplicationCall): Nothing? {
    return null
}

suspend inline fun <reified TReq, TRes> ApiRoute<TReq, TRes>.nonBodyArgs(call: ApplicationCall): TReq {
    return call.request.queryParameters.parseNonBody(call.parameters) ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
}

// TReq must be a Pair of the URL parameter and the body, which is received as the given type.
suspend inline fun <reified TReq, TRes> ApiRoute<TReq, TRes>.nonQueryArgs(call: ApplicationCall): TReq {
    return call.parameters.parseNonQuery { type, urlParam ->
        try {
            // This checks only the outer class, so the cast below does not verify the pair's
            // component types.
            if (TReq::class != Pair::class) throw RouteError("Invalid request type for route $verb $pattern", HttpStatusCode.InternalServerError)
            println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${TReq::class.simpleName} ~ ${typeInfo<TReq>()}")
            (urlParam to call.receive(type)) as TReq
        } catch (e: ContentTransformationException) {
            throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
        }
    } ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
}

/**
 * The status travels with the error.
 */
class RouteError(msg: String, val status: HttpStatusCode) : Exception(msg)
class FatalRouteError(msg: String) : Exception(msg)
