/*
 * Loads the User whose UUID is parsed from `userId`. It throws a 401 RouteError when no such user
 * exists.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.server.db.User
import io.ktor.http.HttpStatusCode
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

fun JdbcTransaction.findDeleteAuthUser(userId: String): User =
    User.findById(Uuid.parse(userId)) ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
