/*
 * Resolves a user id string to its stored User inside a database transaction, and turns an absent
 * user into a 401 Unauthorized RouteError.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/**
 * Implementing the function type lets an instance be passed wherever a (JdbcTransaction) -> User
 * function is expected.
 */
class UserLookup(val userId: String): (JdbcTransaction) -> User {
	override fun invoke(transaction: JdbcTransaction): User =
		User.findById(Uuid.parse(userId))
			?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
}

class UserLookup(private val userId: String): (JdbcTransaction) -> User {
    override fun invoke(tx: JdbcTransaction): User {
        // A string that is not a valid UUID makes Uuid.parse throw its own exception rather than a
        // RouteError.
        return User.findById(Uuid.Companion.parse(userId)) ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
    }
}

class UserLookup(private val userId: String): (JdbcTransaction) -> User {
    override fun invoke(transaction: JdbcTransaction): User {
        // The transaction argument is not read, so only the stored userId decides the result.
        return User.findById(Uuid.parse(userId))
            ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
    }
}
