/*
 * Loads a User by the UUID held as a string when run with a JDBC transaction, and a missing row
 * becomes a 401 RouteError.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

class PatchAdminUserLookup(private val userId: String) : (JdbcTransaction) -> User {
    /**
     * Uuid.parse throws on a malformed string instead of returning null.
     */
    override fun invoke(transaction: JdbcTransaction) = User.findById(Uuid.parse(userId)) ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
}
