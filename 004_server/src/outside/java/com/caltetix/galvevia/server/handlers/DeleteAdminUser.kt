/*
 * Finds a user by the UUID parsed from `userId` inside a JDBC transaction. A missing user becomes
 * a 401 RouteError.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.server.db.User
import io.ktor.http.HttpStatusCode
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

fun JdbcTransaction.findDeleteAdminUser(userId: String): User =
    User.findById(Uuid.parse(userId)) ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
