/*
 * Hands the user and the id-plus-partial-benchmark Pair to ProjectHandler.updateBenchmark without
 * splitting it, so the handler reads both parts.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.PartialBenchmarkRequest
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.ProjectHandler
import kotlin.uuid.Uuid

class UpdateBenchmark(private val handler: ProjectHandler) {
    suspend operator fun invoke(user: User, request: Pair<Uuid, PartialBenchmarkRequest>) = handler.updateBenchmark(user, request)
}
