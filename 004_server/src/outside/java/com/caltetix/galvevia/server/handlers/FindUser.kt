/*
 * Loads the user whose UUID string was given, as a function run against a JDBC transaction.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.server.db.User

import io.ktor.http.HttpStatusCode

import kotlin.uuid.Uuid

import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

class FindUser(private val userId: String) : (JdbcTransaction) -> User {
    override fun invoke(transaction: JdbcTransaction): User {
        // An unknown id raises a RouteError with 401 Unauthorized; a malformed id fails earlier,
        // inside Uuid.parse.
        return User.findById(Uuid.Companion.parse(userId)) ?: throw RouteError("User not found", status = HttpStatusCode.Unauthorized)
    }
}
