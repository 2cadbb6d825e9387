/*
 * Wraps AuthHandler.listInvites as a suspend function value that takes the calling User and an
 * EmptyRequest.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.InviteListResponse
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.AuthHandler
import io.ktor.http.HttpStatusCode

class ListInvitesRef(private val handler: AuthHandler): suspend (User, EmptyRequest) -> Pair<HttpStatusCode, InviteListResponse> {
    /**
     * Forwards both arguments unchanged, so the handler alone decides the status and the contents
     * of the InviteListResponse.
     */
    override suspend fun invoke(user: User, req: EmptyRequest): Pair<HttpStatusCode, InviteListResponse> =
        handler.listInvites(user, req)
}
