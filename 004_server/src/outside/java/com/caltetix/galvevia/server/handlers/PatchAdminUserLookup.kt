/*
 * Loads the User for the stored id string; an unknown id raises RouteError 401, and a non-UUID
 * string fails earlier in Uuid.parse.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.server.db.User

import io.ktor.http.HttpStatusCode

import kotlin.uuid.Uuid

import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

class PatchAdminUserLookup(private val userId: String): (JdbcTransaction) -> User {
    override fun invoke(transaction: JdbcTransaction): User {
        return User.findById(Uuid.parse(userId)) ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
    }
}
