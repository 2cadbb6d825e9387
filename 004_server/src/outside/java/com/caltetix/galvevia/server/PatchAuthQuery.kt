/*
 * Parses the query string into an optional Uuid/PartialBenchmarkRequest pair.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.PartialBenchmarkRequest
import io.ktor.server.application.ApplicationCall
import kotlin.Pair
import kotlin.uuid.Uuid

@JvmName("patchAuthQuery")
@Suppress("UNCHECKED_CAST")
suspend fun ApiRoute.patchAuthQuery(call: ApplicationCall): Pair<Uuid, PartialBenchmarkRequest>? {
    // Unlike the other parsers here, a null parse is returned to the caller instead of raising a
    // RouteError.
    return parseQuery(call.request.queryParameters) as Pair<Uuid, PartialBenchmarkRequest>?
}
