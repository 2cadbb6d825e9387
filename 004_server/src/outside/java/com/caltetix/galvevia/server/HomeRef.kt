/*
 * Wraps ProjectHandler.home as a suspend function value that takes the calling User and an
 * EmptyRequest.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.HomeResponse
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.ProjectHandler
import io.ktor.http.HttpStatusCode

class HomeRef(private val handler: ProjectHandler): suspend (User, EmptyRequest) -> Pair<HttpStatusCode, HomeResponse> {
    /**
     * The empty request is still forwarded with the user, and the handler alone builds the status
     * and HomeResponse.
     */
    override suspend fun invoke(user: User, req: EmptyRequest): Pair<HttpStatusCode, HomeResponse> =
        handler.home(user, req)
}
