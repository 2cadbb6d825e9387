package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

class UserLookup(private val userId: String): (JdbcTransaction) -> User {
    override fun invoke(tx: JdbcTransaction): User {
        // An unknown id gives 401, not 404, so the caller is treated as not signed in.
        return User.findById(Uuid.Companion.parse(userId)) ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
    }
}
