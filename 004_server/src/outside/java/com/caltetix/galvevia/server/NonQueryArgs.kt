package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo

import kotlin.reflect.KClass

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
    // The result is a Pair of URL parameter and body, so any other TReq is a route setup error:
    // 500, raised before the body is read.
    if (TReq::class != Pair::class)
        throw RouteError("Invalid request type for route $verb $pattern", HttpStatusCode.InternalServerError)

    val urlParamName = urlParam::class.simpleName
    val bodyParamName = type.simpleName
    val requestName = TReq::class.simpleName
    println("Bridge: non-query args with url param $urlParamName and body param $bodyParamName; TReq is $requestName ~ ${typeInfo<TReq>()}")

    val body = try {
        call.receive(type)
    } catch (e: ContentTransformationException) {
        throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
    }
    // Only the raw Pair class was checked; its type arguments are erased, so wrong component types
    // may fail later where used.
    return (urlParam to body) as TReq
}
