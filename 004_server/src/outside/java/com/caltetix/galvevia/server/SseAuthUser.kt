/*
 * Resolves the user behind a JWT-authenticated call from its "pb-user-id" claim, loads it inside a
 * database transaction, then runs a caller-given check against the route parameters before
 * returning it.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

internal suspend fun ApplicationCall.sseAuthUser(
    verifyUser: suspend User.(Uuid) -> Unit,
    params: Uuid
): User {
    val principal = principal<JWTPrincipal>()
    // A missing principal, payload or claim all become null, so each ends in the same Unauthorized
    // error.
    val userId = principal?.payload?.getClaim("pb-user-id")?.asString()
        ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

    val user = transaction {
        User.findById(Uuid.parse(userId)) ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
    }
    // Runs after the transaction closes; it rejects only by throwing.
    user.verifyUser(params)

    return user
}

suspend fun <Q, U> ApplicationCall.sseAuthUser(params: Q, verifyUser: suspend (User, Q) -> U): User {
    val principal = principal<JWTPrincipal>()
    val userId = principal?.payload?.getClaim("pb-user-id")?.asString()
        ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

    val user = transaction {
        loadUser(userId)
    }
    // The check's result is dropped; only a throw stops the return.
    verifyUser(user, params)

    return user
}
