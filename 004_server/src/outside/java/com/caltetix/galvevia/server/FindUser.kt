/*
 * Looks up a User by its id string inside an Exposed JDBC transaction, as a context-parameter
 * function and as an identical transaction extension.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/**
 * An absent user becomes a 401 RouteError; a malformed string fails in Uuid.parse before any
 * lookup.
 */
context(_: JdbcTransaction)
@OptIn(ExperimentalUuidApi::class)
fun findUser(userId: String): User =
    User.findById(Uuid.parse(userId)) ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)

fun JdbcTransaction.findUser(userId: String): User =
    User.findById(Uuid.parse(userId)) ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
