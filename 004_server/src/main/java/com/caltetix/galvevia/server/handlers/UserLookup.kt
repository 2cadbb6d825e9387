/*
 * Looks up the user for a string id within a JDBC transaction.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.CloseReasons
import com.caltetix.galvevia.server.db.User
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

internal class UserLookup(private val userId: String): (JdbcTransaction) -> User {
    override fun invoke(transaction: JdbcTransaction): User {
        // A parsed id with no matching row fails as NOT_AUTHORIZED, while a malformed id throws
        // from Uuid.parse instead.
        return User.findById(Uuid.parse(userId))
            ?: throw RouteError.CSERouteError("User not found", CloseReasons.NOT_AUTHORIZED)
    }
}
