/*
 * Binds a given AuthHandler's register to a suspend function value that maps a SignupRequest to a
 * status and a TokenResponse.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.SignupRequest
import com.caltetix.galvevia.common.TokenResponse
import com.caltetix.galvevia.server.handlers.AuthHandler
import io.ktor.http.HttpStatusCode

fun authHandlerRegisterRef(handler: AuthHandler): suspend (SignupRequest) -> Pair<HttpStatusCode, TokenResponse> = handler::register
