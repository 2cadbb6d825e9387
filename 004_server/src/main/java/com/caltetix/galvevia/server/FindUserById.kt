/*
 * Loads a user by a string UUID, as a function applied to an open database transaction.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode

import kotlin.uuid.Uuid

import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

class FindUserById(private val userId: String) : (JdbcTransaction) -> User {
    /**
     * Unknown ids yield 401 rather than 404, while malformed ids make Uuid.parse throw instead.
     */
    override fun invoke(transaction: JdbcTransaction): User = User.findById(Uuid.parse(userId))
        ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
}
