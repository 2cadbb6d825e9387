/*
 * Loads the user whose id string is given, inside a database transaction, failing with an
 * unauthorized route error when none exists.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.server.db.User
import io.ktor.http.HttpStatusCode
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

class UserByIdTransaction(private val userId: String): (JdbcTransaction) -> User {
    override fun invoke(transaction: JdbcTransaction): User {
        // Uuid.parse throws on a malformed id, so only a well-formed but unknown id reaches the
        // RouteError.
        return User.findById(Uuid.parse(userId)) ?:
            throw RouteError("User not found", HttpStatusCode.Unauthorized)
    }
}
