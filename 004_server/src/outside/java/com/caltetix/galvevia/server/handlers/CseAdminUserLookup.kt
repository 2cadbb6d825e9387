/*
 * Looks up a user by the stored ID string, as a function that runs inside an Exposed JDBC
 * transaction.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.CloseReasons
import com.caltetix.galvevia.server.db.User
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

class CseAdminUserLookup(private val userId: String): (JdbcTransaction) -> User {
    override fun invoke(transaction: JdbcTransaction): User {
        // If the ID is malformed, Uuid.parse throws; if no user has that ID, a route error
        // carrying the not-authorized close reason is raised.
        return User.findById(Uuid.parse(userId)) ?: throw RouteError.CSERouteError("User not found", CloseReasons.NOT_AUTHORIZED)
    }
}
