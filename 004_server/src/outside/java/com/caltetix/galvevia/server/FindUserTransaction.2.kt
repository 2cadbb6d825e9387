package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

class FindUserTransaction(val userId: String): (JdbcTransaction) -> User {
    override fun invoke(transaction: JdbcTransaction): User {
        // Uuid.parse throws on a malformed userId; an unknown id is reported as 401, not 404.
        return User.findById(Uuid.parse(userId))
            ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
    }
}
