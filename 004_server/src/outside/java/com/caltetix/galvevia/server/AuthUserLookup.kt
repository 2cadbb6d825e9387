/*
 * Looks up the user whose id was given at construction, as a function run with a JDBC transaction,
 * and fails with Unauthorized when no such user exists.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode

import kotlin.uuid.Uuid

import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

class AuthUserLookup(private val userId: String): (JdbcTransaction) -> User {
    /**
     * A malformed id string makes Uuid.parse throw before the lookup, so it never reaches the
     * Unauthorized error.
     */
    override fun invoke(transaction: JdbcTransaction): User = User.findById(Uuid.parse(userId))
        ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
}
