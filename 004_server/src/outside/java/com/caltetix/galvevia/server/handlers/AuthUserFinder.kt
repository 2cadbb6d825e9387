/*
 * Loads the User whose UUID is the stored string, as a function meant to run inside an Exposed
 * JDBC transaction.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.server.db.User
import io.ktor.http.HttpStatusCode
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

class AuthUserFinder(private val userId: String): (JdbcTransaction) -> User {
    /**
     * A missing row becomes a 401 RouteError; a malformed id string makes Uuid.parse throw
     * instead.
     */
    override fun invoke(transaction: JdbcTransaction): User =
        User.findById(Uuid.parse(userId)) ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
}
