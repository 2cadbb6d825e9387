/*
 * Creates a new project version from a name, color and version string, following the same flow as
 * the benchmark request: resolve the project id, call the route, and on an authentication failure
 * log in interactively and try again. Failures are returned as Either.Error.
 */
package com.caltetix.galvevia.clients.cli

import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.VersionRequest
import com.caltetix.galvevia.common.VersionResponse
import com.caltetix.galvevia.common.error
import com.caltetix.galvevia.common.value

internal suspend fun newVersionAuthenticated(
    identification: CLI.Commands.Project.IProjectIdentification,
    useName: String,
    useColor: String,
    useVersion: String,
): Either<ErrorResponse, VersionResponse> {
    // An identification that cannot be resolved yields its error with no network call.
    val result: Either<ErrorResponse, VersionResponse> = when(val id = with(ProjectHandlers) { identification.toId() }) {
        is Either.Error -> error(id.errorData)
        is Either.Value -> Client.callRoute(Routes.Version.new, VersionRequest(useName, useColor, useVersion, id.value))
    }

    when(result) {
        is Either.Value -> return value(result.value)
        is Either.Error -> run {
            // Checking authentication after the failure separates expired sessions from other
            // server errors, which are returned unchanged below.
            if(!Client.isAuthenticated()) {
                System.err.println("Authentication failed. Please log in${Client.server?.let { " to $it" } ?: ""} again.")
                // Batch mode forbids interactive prompts, so the original error is kept.
                if(CLI.Root.batchMode) return error(result.errorData)

                // A failed login's error replaces the original one; on success the id is resolved
                // again before the retried call.
                when(val new = AuthHandlers.loginPrompt(Client.server, null, null)){
                    is Either.Value -> {
                        // Logged in again: retry the request once
                        return when(val res = with(ProjectHandlers) { identification.toId() }) {
                            is Either.Error -> error(res.errorData)
                            is Either.Value -> Client.callRoute(Routes.Version.new, VersionRequest(useName, useColor, useVersion, res.value))
                        }
                    }
                    is Either.Error -> return error(new.errorData)
                }
            }

            return error(result.errorData)
        }
    }
}
