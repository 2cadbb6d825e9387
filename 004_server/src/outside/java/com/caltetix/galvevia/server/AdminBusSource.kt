/*
 * Returns Buses.adminBus for any user, action or send callback; none of the arguments is read and
 * send is never called here.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.AdminEvent
import com.caltetix.galvevia.server.db.User
import kotlinx.serialization.KSerializer

class AdminBusSource {
    suspend operator fun invoke(user: User, action: Unit, send: suspend (KSerializer<AdminEvent>, AdminEvent) -> Unit): SSEBus<AdminEvent> {
        return Buses.adminBus
    }
}
