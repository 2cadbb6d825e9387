/*
 * Resolves the caller of an SSE route to a database user from the JWT principal, then runs
 * verifyUser with the params before returning that user.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

suspend fun<T> sseAdminUserResolver(call: ApplicationCall, params: T, verifyUser: suspend (User, T) -> Unit): User {
    val claims = call.principal<JWTPrincipal>();
    val uid = claims?.payload?.getClaim("pb-user-id")?.asString()
            ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized);
    val user = transaction {
        findUser(uid)
    };

    verifyUser(user, params);

    return user;
}
