/*
 * Wraps AuthHandler.updateUser as a suspend function value that takes the calling User and a
 * request pair.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyResponse
import com.caltetix.galvevia.common.UserUpdateRequest
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.AuthHandler
import io.ktor.http.HttpStatusCode
import kotlin.uuid.Uuid

class UpdateUserRef(private val handler: AuthHandler): suspend (User, Pair<Uuid, UserUpdateRequest>) -> Pair<HttpStatusCode, EmptyResponse> {
    /**
     * The Uuid and UserUpdateRequest stay together in one Pair when passed on, and the handler
     * supplies the status and the empty body.
     */
    override suspend fun invoke(
        user: User,
        req: Pair<Uuid, UserUpdateRequest>
    ): Pair<HttpStatusCode, EmptyResponse> =
        handler.updateUser(user, req)
}
