/*
 * Wraps AuthHandler.listUsers as a suspend function value that takes the calling User and an
 * EmptyRequest.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.UserListResponse
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.AuthHandler
import io.ktor.http.HttpStatusCode

class ListUsersRef(private val handler: AuthHandler): suspend (User, EmptyRequest) -> Pair<HttpStatusCode, UserListResponse> {
    /**
     * Forwards both arguments unchanged, so the handler alone decides the status and the contents
     * of the UserListResponse.
     */
    override suspend fun invoke(user: User, req: EmptyRequest): Pair<HttpStatusCode, UserListResponse> =
        handler.listUsers(user, req)
}
