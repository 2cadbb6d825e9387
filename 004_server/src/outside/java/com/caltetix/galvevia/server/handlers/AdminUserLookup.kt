/*
 * Finds a user by parsed id, as a function of a transaction.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.server.db.User
import io.ktor.http.HttpStatusCode
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

@OptIn(ExperimentalUuidApi::class)
internal class AdminUserLookup(val userId: String): (JdbcTransaction) -> User {

    /**
     * A malformed id makes Uuid.parse throw, and an unknown id raises RouteError with
     * Unauthorized.
     */
    override fun invoke(tr: JdbcTransaction): User = User.findById(Uuid.parse(userId)) ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
}
