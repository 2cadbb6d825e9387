package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

class SseAuth(private val verifyUser: suspend (User, Any) -> Any?) : suspend (ApplicationCall, Unit) -> User {
    override suspend fun invoke(call: ApplicationCall, params: Unit): User {
        val principal = call.principal<JWTPrincipal>()
        // A missing principal or missing "pb-user-id" claim gives 401.
        val userId =
            principal?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError(
                "Missing user claim",
                HttpStatusCode.Unauthorized
            )
        // The lookup runs inside its own database transaction.
        val user = transaction(statement = UserLookup(userId))
        // The result is ignored, so verifyUser can reject only by throwing.
        verifyUser(user, params)
        return user
    }
}
