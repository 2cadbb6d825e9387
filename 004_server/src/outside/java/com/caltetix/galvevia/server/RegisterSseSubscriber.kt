package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ServerMonitorEvent
import com.caltetix.galvevia.server.db.User
import kotlin.uuid.Uuid

/**
 * Handler for when an SSE subscriber has been registered.
 * Does the following:
 *  - Register the user in the bus
 */
suspend fun registerSseSubscriber(bus: SSEBus<ServerMonitorEvent>, user: User, result: Uuid)
    = bus.register(user.id.value)
