/*
 * Loads a user by id inside an Exposed JDBC transaction, and an unknown id becomes 401
 * Unauthorized. A malformed id makes Uuid.parse throw instead.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

fun JdbcTransaction.findAdminUser(userId: String): User =
    User.findById(Uuid.parse(userId)) ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
