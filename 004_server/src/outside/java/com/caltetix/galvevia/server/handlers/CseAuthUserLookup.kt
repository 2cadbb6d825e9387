/*
 * Loads the user whose id string parses as a Uuid, throwing a route error with NOT_AUTHORIZED when
 * no such user exists.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.CloseReasons
import com.caltetix.galvevia.server.db.User
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

class CseAuthUserLookup(val userId: String): (JdbcTransaction) -> User {
    override fun invoke(transaction: JdbcTransaction): User {
        return User.findById(Uuid.parse(userId)) ?: throw RouteError.CSERouteError("User not found", CloseReasons.NOT_AUTHORIZED)
    }
}
