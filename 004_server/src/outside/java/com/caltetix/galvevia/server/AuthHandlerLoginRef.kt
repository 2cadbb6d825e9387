/*
 * Binds a given AuthHandler's login to a suspend function value that maps a LoginRequest to a
 * status and a TokenResponse.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.LoginRequest
import com.caltetix.galvevia.common.TokenResponse
import com.caltetix.galvevia.server.handlers.AuthHandler
import io.ktor.http.HttpStatusCode

fun authHandlerLoginRef(handler: AuthHandler): suspend (LoginRequest) -> Pair<HttpStatusCode, TokenResponse> = handler::login
