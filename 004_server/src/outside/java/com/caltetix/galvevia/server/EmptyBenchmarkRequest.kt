/*
 * Produces an empty BenchmarkRequest for a call without reading anything from it.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.BenchmarkRequest
import com.caltetix.galvevia.common.EmptyRequest
import io.ktor.server.application.ApplicationCall

suspend fun ApplicationCall.emptyBenchmarkRequest(): BenchmarkRequest {
    // Each invocation builds a new EmptyRequest rather than sharing one.
    return EmptyRequest() as BenchmarkRequest
}
