/*
 * Binds a given AuthHandler's logout to a suspend function value that takes the User first, then
 * the LogoutRequest, and returns a status with an EmptyResponse.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyResponse
import com.caltetix.galvevia.common.LogoutRequest
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.AuthHandler
import io.ktor.http.HttpStatusCode

fun authHandlerLogoutRef(handler: AuthHandler): suspend (User, LogoutRequest) -> Pair<HttpStatusCode, EmptyResponse> = handler::logout
