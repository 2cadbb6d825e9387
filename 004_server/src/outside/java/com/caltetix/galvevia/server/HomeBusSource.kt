/*
 * Returns Buses.homeBus for any user, action or send callback; none of the arguments is read and
 * send is never called here.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.HomeEvent
import com.caltetix.galvevia.server.db.User
import kotlinx.serialization.KSerializer

class HomeBusSource() {
    suspend operator fun invoke(user: User, action: Unit, send: suspend (KSerializer<HomeEvent>, HomeEvent) -> Unit): SSEBus<HomeEvent> {
        return Buses.homeBus
    }
}
