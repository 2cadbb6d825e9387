/*
 * Looks up a user by ID string inside a transaction, turning a missing row into an Unauthorized
 * route error.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

class FindUserByIdTransaction(private val userId: String) : Function1<JdbcTransaction, User> {
    override fun invoke(transaction: JdbcTransaction): User =
        User.findById(Uuid.parse(userId))
            ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
}
