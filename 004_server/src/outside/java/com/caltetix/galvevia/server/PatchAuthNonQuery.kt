/*
 * Builds a Uuid/PartialBenchmarkRequest pair from route parameters plus the request body.
 * parseNonQuery hands the lambda a body class and a parsed parameter value, and the lambda reads
 * the body as that class. A body that cannot be converted and a null result from parseNonQuery
 * both become 400 RouteErrors.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.PartialBenchmarkRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import kotlin.Pair
import kotlin.uuid.Uuid

@JvmName("patchAuthNonQuery")
@Suppress("UNCHECKED_CAST")
suspend fun ApiRoute.patchAuthNonQuery(call: ApplicationCall): Pair<Uuid, PartialBenchmarkRequest> {
    return (parseNonQuery(call.parameters) { kls, p ->
        try {
            require(Pair::class == Pair::class) { throw RouteError("Invalid request type for route $verb $pattern", HttpStatusCode.InternalServerError) }

            // Prints the parameter and body types to standard output on every call.
            println("Bridge: non-query args with url param ${p::class.simpleName} and body param ${kls.simpleName}; TReq is ${Pair::class.simpleName} ~ ${typeInfo<Pair<Uuid, PartialBenchmarkRequest>>()}")
            // Pairs the parsed parameter value with the body, which is received as the class kls.
            p to call.receive(kls)
        }catch(e: ContentTransformationException) {
            // Only ContentTransformationException is turned into a 400 here. Other exceptions from
            // receive propagate unchanged.
            throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
        }
    } ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)) as Pair<Uuid, PartialBenchmarkRequest>
}
