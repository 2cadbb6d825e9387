/*
 * Fetches a project's details in two steps: ProjectHandlers turns the identification into an id,
 * then the get route is called with that id. A failure from either step goes through one
 * authentication check. When the client is logged out, it prints a notice and, unless in batch
 * mode, prompts for login. After a successful login it repeats both the lookup and the call once.
 */
package com.caltetix.galvevia.clients.cli

import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.error
import com.caltetix.galvevia.common.value
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.ProjectResponse
import com.caltetix.galvevia.common.Routes

suspend fun detailsProjectAuthenticated(
    identification: CLI.Commands.Project.IProjectIdentification
): Either<ErrorResponse, ProjectResponse> {
    // A failed id lookup goes through the same authentication handling as a failed request
    val response = when (val idResult = with(ProjectHandlers) { identification.toId() }) {
        is Either.Error -> error(idResult.errorData)
        is Either.Value -> Client.callRoute(Routes.Project.get, idResult.value)
    }

    return when (response) {
        is Either.Error -> {
            if (Client.isAuthenticated()) return error(response.errorData)
            System.err.println("Authentication failed. Please log in" + Client.server?.let { " to $it" }.orEmpty() + " again.")
            if (CLI.Root.batchMode) return error(response.errorData)
            // If the login fails, its own error is returned instead of the original failure.
            when (val loginResult = AuthHandlers.loginPrompt(Client.server, null, null)) {
                is Either.Error -> error(loginResult.errorData)
                is Either.Value -> {
                    // The id is resolved again instead of reused, because the first lookup may
                    // itself have been the step that failed and produced no id.
                    when (val retryIdResult = with(ProjectHandlers) { identification.toId() }) {
                        is Either.Error -> error(retryIdResult.errorData)
                        is Either.Value -> Client.callRoute(Routes.Project.get, retryIdResult.value)
                    }
                }
            }
        }
        is Either.Value -> value(response.value)
    }
}
