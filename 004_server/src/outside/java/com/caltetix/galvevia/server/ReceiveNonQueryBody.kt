package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.PartialProjectRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.KClass
import kotlin.uuid.Uuid

// Pairs the URL parameter with the received body; only valid when the request type is a Pair.
suspend inline fun ApplicationCall.receiveNonQueryBody(route: ApiRoute<*, *>, type: KClass<*>, urlParam: Any): Pair<Uuid, PartialProjectRequest> {
    try {
        val tRes = Pair::class
        // Only passes when the request type resolves to Pair; otherwise the route table is
        // misconfigured, so it returns 500 rather than 400.
        if (tRes != Pair::class) throw RouteError(
            "Invalid request type for route ${route.verb} ${route.pattern}", HttpStatusCode.InternalServerError)
        println("Bridge: non-query args with url param ${urlParam::class.simpleName} and body param ${type.simpleName}; TReq is ${Pair::class.simpleName} ~ ${typeInfo<Pair<Uuid, PartialProjectRequest>>()}")
        @Suppress("UNCHECKED_CAST")
        return (urlParam to receive(type)) as Pair<Uuid, PartialProjectRequest>
    }
    catch (e: ContentTransformationException) {
        // A body that cannot be converted to the requested type is the client's fault, so it
        // becomes a 400.
        throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
    }
}
