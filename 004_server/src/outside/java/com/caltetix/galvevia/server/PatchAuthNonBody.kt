/*
 * Turns a call's query and route parameters into a Uuid/PartialBenchmarkRequest pair, throwing a
 * 400 RouteError when parseNonBody returns null.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.PartialBenchmarkRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import kotlin.Pair
import kotlin.uuid.Uuid

@JvmName("patchAuthNoBody")
@Suppress("UNCHECKED_CAST")
suspend fun ApiRoute.patchAuthNoBody(call: ApplicationCall): Pair<Uuid, PartialBenchmarkRequest> {
    // The cast checks only that the value is a Pair, so wrong element types surface later, when
    // they are used.
    return (parseNonBody(call.request.queryParameters, call.parameters) ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)) as Pair<Uuid, PartialBenchmarkRequest>
}
