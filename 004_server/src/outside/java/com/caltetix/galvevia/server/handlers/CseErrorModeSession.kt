package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.CSERoute
import com.caltetix.galvevia.common.CloseReasons
import com.caltetix.galvevia.common.Elevation
import com.caltetix.galvevia.server.db.User
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import io.ktor.server.routing.Route
import io.ktor.server.websocket.WebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.flow.consumeAsFlow
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * Described how the error messages should be reported back to the client
 */
enum class ErrorMode {
    /**
     * Errors cause a full DB rollback
     */
    ROLLBACK,
    /**
     * Errors will be reported to the client but the connection will stay open
     */
    REPORT,
    /**
     * Errors will be reported to the client and the connection will be closed
     */
    FATAL
}

sealed class RouteError(override val message: String? = null, override val cause: Throwable? = null): Exception(message, cause) {
    /**
     * Thrown by a CSERoute handler to explicitly update the error mode for this session
     * @property newMode the new ErrorMode
     */
    class SetErrorModeError(val newMode: ErrorMode): RouteError()

    /**
     * Thrown by a CSERoute handler to explicitly throw an error
     * @property errorMsg message to be reported to the client
     * @property closeReason close code to close the connection with, or null to keep it open
     */
    class CSERouteError(val errorMsg: String, val closeReason: Short? = null): RouteError()
}

/**
 * Extra parameters for handling websocket connection stages
 * @property errorMode how errors should be reported to the client
 */
data class CSEExtra(var errorMode: ErrorMode)

suspend fun <TParams, TEvent, TExtra> WebSocketServerSession.cseSession(
    api: CSERoute<TParams, TEvent>,
    verifyUser: suspend (call: ApplicationCall, params: TParams) -> TExtra,
    setup: suspend (params: TParams, paramEx: TExtra) -> Send,
    handle: suspend (params: TParams, paramEx: TExtra, cseEx: CSEExtra, event: TEvent) -> Unit,
    teardown: suspend (params: TParams, paramEx: TExtra, cseEx: CSEExtra) -> Unit
) {
    var count = 0
    /**
     * Deserialization failures close with NOT_AUTHORIZED while no event has been handled yet
     * (count is 0), and with API_VIOLATION afterwards.
     */
    exception<Throwable> { _, ex ->
        when (ex) {
            is NothingToClose -> Unit
            is FatalCloseException -> close(ex.reason)
            is DeserializationException -> close(CloseReason(if (count == 0) CloseReasons.NOT_AUTHORIZED else CloseReasons.API_VIOLATION, ex.message))
            is RouteError.CSERouteError -> {
                // A null close code keeps the connection open after the error message is sent.
                when(val reason = ex.closeReason) {
                    null -> send(Send.Error(ex.errorMsg))
                    else -> close(CloseReason(reason, ex.errorMsg))
                }
            }
            is PostgresError -> {
                send(Send.Error("DB Error: ${ex.message}"))
                close(CloseReason(CloseReasons.DB_ERROR, ex.message))
            }
            else -> {
                send(Send.Error(ex.message ?: "Unknown exception"))
                close(CloseReason(CloseReasons.INVALID_MESSAGE, ex.message))
            }
        }
    }

    val params = call.parameters.let(api.parseParameters)
    val paramExtra = verifyUser(call, params)
    /**
     * Every session starts in FATAL mode; handlers may switch it through the shared CSEExtra.
     */
    val cseExtra = CSEExtra(ErrorMode.FATAL)

    try {
        setup(params, paramExtra).also {
            // The setup result is sent before any incoming event is read.
            outgoing.send(it)
        }

        incoming.consumeAsFlow().collect {
            // The mode is read again for every event, so a handler that changes cseExtra.errorMode
            // affects only the following events.
            when(cseExtra.errorMode) {
                ErrorMode.FATAL -> handle(params, paramExtra, cseExtra, it)
                // In REPORT mode a CSERouteError is sent back and the connection stays open; other
                // errors still close it.
                ErrorMode.REPORT -> try {
                    transaction {
                        handle(params, paramExtra, cseExtra, it)
                    }
                } catch (ex: Throwable) {
                    when(ex) {
                        is NothingToClose -> Unit
                        is FatalCloseException -> close(ex.reason)
                        is RouteError.CSERouteError -> send(Send.Error(ex.errorMsg))
                        is PostgresError -> {
                            send(Send.Error("DB Error: ${ex.message}"))
                            close(CloseReason(CloseReasons.DB_ERROR, ex.message))
                        }
                        else -> {
                            send(Send.Error(ex.message ?: "Unknown exception"))
                            close(CloseReason(CloseReasons.GENERAL_ERROR, ex.message))
                        }
                    }
                }
                // An exception here leaves the transaction, rolling back that event's DB work, and
                // then ends the session.
                ErrorMode.ROLLBACK -> transaction {
                    handle(params, paramExtra, cseExtra, it)
                }
            }

            // Counts only events whose handling did not escape the loop; in REPORT mode an event
            // whose error was caught still counts.
            count++
        }
    } catch (_: ClosedReceiveChannelException) {} finally {
        // Teardown runs in its own transaction however the session ends: channel closed, error
        // thrown or normal completion.
        transaction { teardown(params, paramExtra, cseExtra) }
    }
}

/**
 * Registers a CSE websocket route that requires an authenticated user (taken from the JWT user claim).
 */
inline fun <reified TParams, reified TEvent, reified TExtra> Route.wrapAuthCSE(
    api: CSERoute<TParams, TEvent>,
    noinline verifyUser: suspend (params: TParams, user: User) -> Unit,
    noinline setup: suspend (params: TParams, user: User) -> TExtra,
    noinline onClose: suspend (params: TParams, user: User, extra: TExtra) -> Unit,
    noinline handler: suspend (params: TParams, user: User, extra: TExtra, event: TEvent) -> Unit
) = wrapCSE(api,
    { call, params ->
        val id = call.principal<JWTPrincipal>()
            ?.payload
            ?.getClaim("pb-user-id")
            ?.asString()
            ?: throw RouteError.CSERouteError("Missing user claim", CloseReasons.NOT_AUTHORIZED)

        // The user lookup runs in a transaction; verifyUser can reject the connection by throwing.
        transaction { id.userById() }.also { verifyUser(params, it) }
    },
    setup, onClose, handler)

/**
 * Registers a CSE websocket route that doesn't require authentication.
 */
inline fun <reified TParams, reified TEvent, reified TExtra> Route.cse(
    api: CSERoute<TParams, TEvent>,
    noinline setup: suspend (params: TParams) -> TExtra,
    noinline onClose: suspend (params: TParams, extra: TExtra) -> Unit,
    noinline handler: suspend (params: TParams, extra: TExtra, event: TEvent) -> Unit
) = run {
    // Fails at route registration if the route requires any elevation other than UN_AUTH.
    require(api.elevation == Elevation.UN_AUTH) { "CSE ${api.pattern} can only be used with ${api.elevation}" }

    wrapCSE(api, { _, _ -> }, { params, _ -> setup(params) }, { params, _, extra -> onClose(params, extra) }, { params, _, extra, event -> handler(params, extra, event) })
}
