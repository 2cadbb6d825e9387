/*
 * Removes the user's registration from the admin event bus by user id; params and cause are
 * ignored.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.AdminEvent
import com.caltetix.galvevia.server.db.User
import java.util.concurrent.CancellationException

suspend fun sseAdminDisconnect(bus: SSEBus<AdminEvent>, user: User, params: Unit, cause: CancellationException?) {
    bus.disconnect(user.id.value)
}
