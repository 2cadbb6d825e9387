/*
 * Asks the server for a new benchmark in a project, and when that fails because the session is no
 * longer authenticated, prompts for a fresh login and repeats the request. Both project resolution
 * and server failures come back as Either.Error.
 */
package com.caltetix.galvevia.clients.cli

import com.caltetix.galvevia.common.BenchmarkRequest
import com.caltetix.galvevia.common.BenchmarkResponse
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.error
import com.caltetix.galvevia.common.value

internal suspend fun newBenchmarkAuthenticated(
    identification: CLI.Commands.Project.IProjectIdentification,
    useName: String,
): Either<ErrorResponse, BenchmarkResponse> {
    // If the identification cannot be resolved to an id, its error is returned without contacting
    // the server.
    val result: Either<ErrorResponse, BenchmarkResponse> = when(val id = with(ProjectHandlers) { identification.toId() }) {
        is Either.Error -> error(id.errorData)
        is Either.Value -> Client.callRoute(Routes.Benchmark.new, BenchmarkRequest(useName, id.value))
    }

    when(result){
        is Either.Value -> return value(result.value)
        is Either.Error -> run {
            // While still authenticated, any other server error falls through to return the
            // original error.
            if(!Client.isAuthenticated()){
                System.err.println("Authentication failed. Please log in${Client.server?.let { " to $it" } ?: ""} again.")
                // In batch mode no prompt is possible, so the failure is reported as it is.
                if(CLI.Root.batchMode) return error(result.errorData)

                // After login the id is resolved again before the retry, and the retry's result is
                // returned without further checks.
                when(val new = AuthHandlers.loginPrompt(Client.server, null, null)){
                    is Either.Value -> {
                        // Logged in again: retry the request once
                        return when(val res = with(ProjectHandlers) { identification.toId() }) {
                            is Either.Error -> error(res.errorData)
                            is Either.Value -> Client.callRoute(Routes.Benchmark.new, BenchmarkRequest(useName, res.value))
                        }
                    }
                    is Either.Error -> return error(new.errorData)
                }
            }

            return error(result.errorData)
        }
    }
}
