/*
 * Inside an Exposed JDBC transaction, loads the User whose id is the stored string parsed as a
 * Uuid. It fails with a 401 RouteError when no row matches.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

private class FindUserOrFail(
    private val userId: String
) : (JdbcTransaction) -> User {
    override fun invoke(transaction: JdbcTransaction): User {
        // Uuid.parse throws on a malformed string before any lookup runs.
        return User.findById(Uuid.parse(userId)) ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
    }
}
