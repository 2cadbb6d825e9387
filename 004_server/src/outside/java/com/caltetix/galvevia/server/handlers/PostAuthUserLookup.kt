/*
 * Looks up a user by a UUID string when invoked with an Exposed transaction.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.server.db.User

import io.ktor.http.HttpStatusCode

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

class PostAuthUserLookup(private val userId: String) : (JdbcTransaction) -> User {
    @OptIn(ExperimentalUuidApi::class)
    override operator fun invoke(transaction: JdbcTransaction): User {
        // A malformed id throws from Uuid.parse; a well-formed unknown id gives a 401.
        return User.findById(Uuid.parse(userId)) ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
    }
}
