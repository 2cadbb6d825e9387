/*
 * Lists projects by calling the home route with an EmptyRequest. It recovers from failures the
 * same way project creation does. An error while authenticated, or any error in batch mode, is
 * returned after the notice. Otherwise, a successful login leads to one repeated call whose result
 * is returned as is.
 */
package com.caltetix.galvevia.clients.cli

import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.error
import com.caltetix.galvevia.common.value
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.HomeResponse
import com.caltetix.galvevia.common.Routes

suspend fun listProjectsAuthenticated(): Either<ErrorResponse, HomeResponse> {
    return when (val response = Client.callRoute(Routes.home, EmptyRequest())) {
        is Either.Error -> {
            if (Client.isAuthenticated()) return error(response.errorData)
            System.err.println("Authentication failed. Please log in" + Client.server?.let { " to $it" }.orEmpty() + " again.")
            if (CLI.Root.batchMode) return error(response.errorData)
            // Retry the request once after a successful interactive login
            when (val loginResult = AuthHandlers.loginPrompt(Client.server, null, null)) {
                is Either.Error -> error(loginResult.errorData)
                is Either.Value -> Client.callRoute(Routes.home, EmptyRequest())
            }
        }
        is Either.Value -> value(response.value)
    }
}
