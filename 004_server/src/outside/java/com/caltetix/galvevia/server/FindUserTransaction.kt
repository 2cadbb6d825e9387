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
        // Uuid.parse throws on a malformed id; only a well-formed id with no matching user becomes
        // 401.
        return userId.let { User.findById(Uuid.parse(it)) } ?: throw RouteError(
            "User not found",
            HttpStatusCode.Unauthorized,
        )
    }
}
