/*
 * Wraps AuthHandler.newInvite as a suspend function that takes a user and an invite request and
 * returns an HTTP status paired with a UUID response.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.InviteRequest
import com.caltetix.galvevia.common.UuidResponse
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.AuthHandler
import io.ktor.http.HttpStatusCode
import kotlin.Pair

internal class NewInviteReference(private val receiver: AuthHandler): suspend (User, InviteRequest) -> Pair<HttpStatusCode, UuidResponse> {
    override suspend fun invoke(user: User, req: InviteRequest): Pair<HttpStatusCode, UuidResponse> {
        // The status and the body come back from the handler as a single pair and are returned as
        // they are.
        return receiver.newInvite(user, req)
    }
}
