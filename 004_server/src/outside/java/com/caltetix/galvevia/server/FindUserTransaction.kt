/*
 * Loads the User whose id is the given string, either as a function object that can be run as a
 * transaction body or as the findUser extension on JdbcTransaction. A missing row becomes a 401
 * RouteError.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

@OptIn(ExperimentalUuidApi::class)
internal class FindUserTransaction(private val userId: String): (JdbcTransaction) -> User {
    override fun invoke(transaction: JdbcTransaction): User {
        // Uuid.parse throws IllegalArgumentException for a string that is not a valid UUID, so a
        // malformed id escapes as that exception rather than as the 401.
        return userId.let { User.findById(Uuid.parse(it)) } ?: throw RouteError(
            "User not found",
            HttpStatusCode.Unauthorized,
        )
    }
}

class FindUserTransaction(val userId: String): (JdbcTransaction) -> User {
    override fun invoke(transaction: JdbcTransaction): User {
        return User.findById(Uuid.parse(userId))
            ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
    }
}

internal class FindUserTransaction(private val userId: String): (JdbcTransaction) -> User {
    override fun invoke(transaction: JdbcTransaction): User {
        return User.findById(Uuid.parse(userId)) ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
    }
}

/**
 * Same lookup in extension form, called directly inside a transaction block. The receiver is not
 * otherwise referenced.
 */
fun JdbcTransaction.findUser(userId: String): User {
    return User.findById(Uuid.parse(userId)) ?:
    throw RouteError("User not found", HttpStatusCode.Unauthorized)
}

class FindUserTransaction(private val userId: String) : (JdbcTransaction) -> User {
    override fun invoke(transaction: JdbcTransaction): User {
        return User.Companion.findById(Uuid.parse(userId)) ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
    }
}
