/*
 * Forwards the user and benchmark request to ProjectHandler.createBenchmark and returns whatever
 * that call returns, adding no checks of its own.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.BenchmarkRequest
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.ProjectHandler

class CreateBenchmark(private val handler: ProjectHandler) {
    suspend operator fun invoke(user: User, request: BenchmarkRequest) = handler.createBenchmark(user, request)
}
