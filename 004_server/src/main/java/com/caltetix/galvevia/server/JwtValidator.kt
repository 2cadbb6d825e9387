/*
 * Accepts a JWT only when its user-id claim is a valid Uuid naming an existing User; otherwise it
 * returns null, which rejects the token.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.jwt.JWTCredential
import io.ktor.server.auth.jwt.JWTPrincipal
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

suspend fun jwtValidate(call: ApplicationCall, credential: JWTCredential): JWTPrincipal? {
    val claim = credential.payload.getClaim("pb-user-id").asString()
    if (claim == "")
        return null

    val uuid = Uuid.parseOrNull(claim) ?: return null

    // The lookup only decides acceptance; the principal wraps the raw token payload, not the User.
    val user = transaction {
        User.findById(uuid)
    } ?: return null

    return JWTPrincipal(credential.payload)
}
