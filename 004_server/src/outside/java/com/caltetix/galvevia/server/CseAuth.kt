/*
 * Resolves the calling user: reads the pb-user-id JWT claim, loads that User in an Exposed
 * transaction, then passes the route's Uuid and the user to verifyUser before returning the user.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.CloseReasons
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal

import kotlin.uuid.Uuid

import org.jetbrains.exposed.v1.jdbc.transactions.transaction

internal class CseAuth(private val verifyUser: suspend (Uuid, User) -> Any?) : suspend (ApplicationCall, Uuid) -> User {
    override suspend fun invoke(call: ApplicationCall, params: Uuid): User {
        val userId = call.principal<JWTPrincipal>()?.payload?.getClaim("pb-user-id")?.asString()
            ?: throw RouteError.CSERouteError("Missing user claim", CloseReasons.NOT_AUTHORIZED)
        val user = transaction {
            User.findById(Uuid.parse(userId)) ?: throw RouteError.CSERouteError("User not found", CloseReasons.NOT_AUTHORIZED)
        }
        // verifyUser's return value is ignored; only an exception from it keeps the user from
        // being returned.
        return user.also { verifyUser(params, it) }
    }
}
