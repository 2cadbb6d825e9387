package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ServerMonitorEvent
import com.caltetix.galvevia.server.db.User
import java.util.concurrent.CancellationException
import kotlin.uuid.Uuid

/**
 * This is called whenever an SSE subscriber (after a successful registration), disconnects (e.g. closes browser tab, network interruption, etc.).
 *
 * Disconnects the user from the associated [SSEBus].
 */
suspend fun disconnectSseSubscriber(bus: SSEBus<ServerMonitorEvent>, user: User, result: Uuid, cause: CancellationException) {
    // Keyed by the user's id, the same key registerSseSubscriber passes to register; result and
    // cause are unused.
    bus.disconnect(user.id.value)
}
