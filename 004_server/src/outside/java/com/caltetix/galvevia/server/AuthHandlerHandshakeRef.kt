/*
 * Binds a given AuthHandler's handshake to a suspend function value that takes an EmptyRequest and
 * returns a status with a HandshakeResponse.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.HandshakeResponse
import com.caltetix.galvevia.server.handlers.AuthHandler
import io.ktor.http.HttpStatusCode

fun authHandlerHandshakeRef(handler: AuthHandler): suspend (EmptyRequest) -> Pair<HttpStatusCode, HandshakeResponse> = handler::handshake
