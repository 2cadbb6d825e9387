/*
 * Declares the server-sent-event connections the client can open: home, admin, a single project
 * and a single server monitor. Each call takes a suspend callback that receives every incoming
 * item as either an ErrorResponse or a typed event, and returns its own Either once the call
 * completes. Default implements all four by forwarding to Client.callSSE with the matching
 * Routes.SSE entry, adding the Uuid for the project and monitor streams.
 */
package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.Client
import com.caltetix.galvevia.common.AdminEvent
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.HomeEvent
import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.ServerMonitorEvent
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

interface ISSERepo {
    suspend fun connectHome(onEvent: suspend (Either<ErrorResponse, HomeEvent>) -> Unit): Either<ErrorResponse, Unit>
    suspend fun connectAdmin(onEvent: suspend (Either<ErrorResponse, AdminEvent>) -> Unit): Either<ErrorResponse, Unit>
    suspend fun connectProject(id: Uuid, onEvent: suspend (Either<ErrorResponse, ProjectEvent>) -> Unit): Either<ErrorResponse, Unit>
    suspend fun connectMonitor(id: Uuid, onEvent: suspend (Either<ErrorResponse, ServerMonitorEvent>) -> Unit): Either<ErrorResponse, Unit>

    companion object {
        // Factory for the Client-backed implementation, with the concrete Default type as its
        // return type.
        fun default(client: Client): Default = Default(client)

        @OptIn(ExperimentalUuidApi::class)
        class Default(private val _client: Client): ISSERepo {
            override suspend fun connectHome(onEvent: suspend (Either<ErrorResponse, HomeEvent>) -> Unit): Either<ErrorResponse, Unit> = _client.callSSE(Routes.SSE.home, onEvent = onEvent)

            override suspend fun connectAdmin(onEvent: suspend (Either<ErrorResponse, AdminEvent>) -> Unit): Either<ErrorResponse, Unit> = _client.callSSE(Routes.SSE.admin, onEvent = onEvent)

            // The project Uuid is passed right after the route, and the callback is passed by
            // name.
            override suspend fun connectProject(id: Uuid, onEvent: suspend (Either<ErrorResponse, ProjectEvent>) -> Unit): Either<ErrorResponse, Unit>
                = _client.callSSE(Routes.SSE.projectSpecific, id, onEvent = onEvent)

            override suspend fun connectMonitor(id: Uuid, onEvent: suspend (Either<ErrorResponse, ServerMonitorEvent>) -> Unit): Either<ErrorResponse, Unit>
                = _client.callSSE(Routes.SSE.monitor, id, onEvent = onEvent)
        }
    }
}
