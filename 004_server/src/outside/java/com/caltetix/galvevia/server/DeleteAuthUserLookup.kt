/*
 * Finds the User for an id string inside an Exposed JDBC transaction, as a function object
 * wherever a (JdbcTransaction) -> User is expected.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/**
 * The id is kept until invoke, and each invocation runs the query again.
 */
class DeleteAuthUserLookup(private val userId: String) : (JdbcTransaction) -> User {
    override fun invoke(transaction: JdbcTransaction): User {
        // A malformed userId throws from Uuid.parse; an unknown user gets 401, not 404.
        return User.findById(Uuid.parse(userId))
            ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
    }
}
