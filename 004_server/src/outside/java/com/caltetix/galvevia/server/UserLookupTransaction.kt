package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/**
 * A function object that is passed to a JDBC transaction and loads a User by its string id.
 * Uuid.parse throws IllegalArgumentException for a malformed id. A well-formed id with no matching
 * row becomes a 401 RouteError.
 */
internal class UserLookupTransaction(private val userId: String) : (JdbcTransaction) -> User {
    override fun invoke(transaction: JdbcTransaction): User {
        return User.findById(Uuid.parse(userId))
            ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
    }
}
