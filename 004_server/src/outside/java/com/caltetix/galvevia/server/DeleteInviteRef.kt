/*
 * Wraps AuthHandler.deleteInvite as a suspend function value that takes the calling User and a
 * Uuid.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyResponse
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.AuthHandler
import io.ktor.http.HttpStatusCode
import kotlin.uuid.Uuid

class DeleteInviteRef(private val handler: AuthHandler): suspend (User, Uuid) -> Pair<HttpStatusCode, EmptyResponse> {
    /**
     * Passes both arguments through unchanged, so the status and empty body come only from the
     * handler.
     */
    override suspend fun invoke(user: User, req: Uuid): Pair<HttpStatusCode, EmptyResponse> =
        handler.deleteInvite(user, req)
}
