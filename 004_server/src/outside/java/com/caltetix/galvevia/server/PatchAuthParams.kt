/*
 * Reads a Uuid/PartialBenchmarkRequest pair from the call's parameters alone, throwing a 400
 * RouteError when parseParams returns null.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.PartialBenchmarkRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import kotlin.Pair
import kotlin.uuid.Uuid

@JvmName("patchAuthParams")
@Suppress("UNCHECKED_CAST")
suspend fun ApiRoute.patchAuthParams(call: ApplicationCall): Pair<Uuid, PartialBenchmarkRequest> {
    // The cast checks only that the value is a Pair. Element types are not verified here.
    return (parseParams(call.parameters) ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)) as Pair<Uuid, PartialBenchmarkRequest>
}
