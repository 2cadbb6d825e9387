/*
 * On cancellation, drops the user's registration from the event bus by user id.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.HomeEvent
import com.caltetix.galvevia.server.db.User
import java.util.concurrent.CancellationException

suspend fun SSEBus<HomeEvent>.sseAuthDisconnect(auth: User, params: Unit, e: CancellationException) {
    disconnect(auth.id.value)
}
