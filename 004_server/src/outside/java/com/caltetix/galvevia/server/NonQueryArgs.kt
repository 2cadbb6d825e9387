/*
 * Builds the request value for routes that take both a URL parameter object and a body, such as
 * POST or PUT, by pairing the two. The generic function is given the URL object and the body class
 * directly. The others call the route's parseNonQuery with the path parameters and a callback that
 * receives the body class and the URL object and returns the pair. A request type that is not a
 * Pair gives HTTP 500, an unreadable body gives 400, and a null from parseNonQuery gives 400.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.KClass
import com.caltetix.galvevia.common.PartialVersionRequest
import kotlin.uuid.Uuid
import com.caltetix.galvevia.common.PartialProjectRequest
import com.caltetix.galvevia.common.EntryRequest

/**
 * Extract the body of a POST, PUT, PATCH, ... request and combine with the previously extracted parameter object.
 *
 * @receiver the route
 * @param call the application call
 * @param type the class of the request body
 * @param urlParam the extracted parameter object
 */
@Suppress("UNCHECKED_CAST")
suspend inline fun <reified TUrl, reified TBody, reified TReq> ApiRoute<TUrl, TBody, TReq>.nonQueryArgs(call: ApplicationCall, type: KClass<*>, urlParam: Any): TReq {
    // The result is built as a Pair and cast to TReq unchecked, so any other request type is
    // rejected as a server error before the body is read. For example, a TReq of String stops here
    // with 500.
    if (TReq::class != Pair::class)
        throw RouteError("Invalid request type for route $verb $pattern", HttpStatusCode.InternalServerError)

    val urlParamName = urlParam::class.simpleName
    val bodyParamName = type.simpleName
    val requestName = TReq::class.simpleName
    println("Bridge: non-query args with url param $urlParamName and body param $bodyParamName; TReq is $requestName ~ ${typeInfo<TReq>()}")

    val body = try {
        // Deserialization follows the type argument passed by the caller, not TBody.
        call.receive(type)
    } catch (e: ContentTransformationException) {
        throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
    }
    // Because of erasure, the cast checks only that the value is a Pair and does not verify its
    // element types.
    return (urlParam to body) as TReq
}

/**
 * parseNonQuery hands the body class and URL object to the lambda. A null result means the
 * parameters were missing or malformed.
 */
inline suspend fun <reified TReq : Any> ApiRoute.nonQueryArgs(call: ApplicationCall): TReq = parseNonQuery(call.parameters) { type, urlParam ->
        parseNonQueryBody<TReq>(type, urlParam, call, this@nonQueryArgs)
    } ?: throw RouteError("Missing or malformed parameters for ${verb} ${pattern}", HttpStatusCode.BadRequest)

internal class NonQueryArgs(private val route: ApiRoute): suspend (ApplicationCall) -> Pair<Uuid, PartialVersionRequest> {
    override suspend fun invoke(call: ApplicationCall) = route.parseNonQuery(call.parameters) { type, url ->
        try {
            // the request type has to be a (url param, body param) pair
            if (Pair::class != Pair::class) throw RouteError("Invalid request type for route ${route.verb} ${route.pattern}", HttpStatusCode.InternalServerError)
            println("Bridge: non-query args with url param ${url::class.simpleName} and body param ${type.simpleName}; TReq is ${Pair::class.simpleName} ~ ${typeInfo<Pair<Uuid, PartialVersionRequest>>()}")

            url to call.receive(type)
        } catch (e: ContentTransformationException) {
            throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
        }
    } ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}

suspend fun ApplicationCall.parseNonQueryArgs(route: ApiRoute<Pair<Uuid, PartialProjectRequest>, *>): Pair<Uuid, PartialProjectRequest> {
    return route.parseNonQuery(parameters) { type, urlParam -> receiveNonQueryBody(route, type, urlParam) } ?: throw RouteError(
        "Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}

suspend fun ApiRoute.nonQueryArgs(call: ApplicationCall): EntryRequest {
    // The try covers only the callback, so a ContentTransformationException from receiving the
    // body becomes 400, while a null from parseNonQuery is handled by the elvis operator below.
    return parseNonQuery(call.parameters, { type, urlParam ->
        try {
            // Only a Pair-shaped request can combine the URL parameter with the request body
            if (EntryRequest::class != Pair::class) {
                throw RouteError("Invalid request type for route $verb $pattern", HttpStatusCode.InternalServerError)
            }
            println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${EntryRequest::class.simpleName} ~ ${typeInfo<EntryRequest>()}")
            Pair(urlParam, call.receive(type)) as EntryRequest
        } catch (e: ContentTransformationException) {
            throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
        }
    }) ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
}
