/*
 * Hands the user and empty request to AuthHandler.logoutEverywhere, so its result and any failure
 * come straight from the handler.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.AuthHandler

class LogoutEverywhere(private val handler: AuthHandler) {
    suspend operator fun invoke(user: User, request: EmptyRequest) = handler.logoutEverywhere(user, request)
}
