/*
 * Creates a project by sending a ProjectRequest to the new-project route through Client. When the
 * call fails and the client is not authenticated, it prints a notice to stderr. Outside batch mode
 * it then runs an interactive login and sends the same request exactly once more.
 */
package com.caltetix.galvevia.clients.cli

import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.error
import com.caltetix.galvevia.common.value
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.ProjectRequest
import com.caltetix.galvevia.common.ProjectResponse
import com.caltetix.galvevia.common.Routes

suspend fun createProjectAuthenticated(
    useName: String,
    isPublic: Boolean
): Either<ErrorResponse, ProjectResponse> {
    return when (val response = Client.callRoute(Routes.Project.new, ProjectRequest(useName, isPublic))) {
        is Either.Error -> {
            // An error returned while already authenticated is passed back unchanged, so only
            // failures while logged out lead to a login.
            if (Client.isAuthenticated()) return error(response.errorData)
            System.err.println("Authentication failed. Please log in" + Client.server?.let { " to $it" }.orEmpty() + " again.")
            // In batch mode no prompt is shown and the original error is returned after the
            // notice.
            if (CLI.Root.batchMode) return error(response.errorData)
            // Retry the request once after a successful interactive login
            when (val loginResult = AuthHandlers.loginPrompt(Client.server, null, null)) {
                is Either.Error -> error(loginResult.errorData)
                is Either.Value -> Client.callRoute(Routes.Project.new, ProjectRequest(useName, isPublic))
            }
        }
        is Either.Value -> value(response.value)
    }
}
