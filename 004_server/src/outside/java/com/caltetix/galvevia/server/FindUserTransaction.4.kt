package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/**
 * A malformed id makes Uuid.parse throw IllegalArgumentException, not RouteError. An unknown user
 * maps to 401.
 */
fun JdbcTransaction.findUser(userId: String): User {
    return User.findById(Uuid.parse(userId)) ?:
    throw RouteError("User not found", HttpStatusCode.Unauthorized)
}
