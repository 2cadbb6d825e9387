/*
 * Builds the reply for failed JWT authentication: always a 401 with a fixed message, whatever
 * scheme and realm are.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.jwt.JWTChallengeContext
import io.ktor.server.response.respondText
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

suspend fun jwtChallengeResponder(challenge: JWTChallengeContext, scheme: String, realm: String) {
    // Encoding with kotlinx Json and setting the content type here means this reply does not rely
    // on content negotiation.
    challenge.call.respondText(
        text = Json.encodeToString(ErrorResponse("Invalid/expired token")),
        contentType = ContentType.Application.Json,
        status = HttpStatusCode.Unauthorized
    )
}
