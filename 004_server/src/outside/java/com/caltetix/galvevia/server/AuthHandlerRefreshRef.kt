/*
 * Binds a given AuthHandler's refresh to a suspend function value that maps a RefreshRequest to a
 * status and a TokenResponse.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.RefreshRequest
import com.caltetix.galvevia.common.TokenResponse
import com.caltetix.galvevia.server.handlers.AuthHandler
import io.ktor.http.HttpStatusCode

fun authHandlerRefreshRef(handler: AuthHandler): suspend (RefreshRequest) -> Pair<HttpStatusCode, TokenResponse> = handler::refresh
