/*
 * Subscribes the user to the admin event bus by user id and returns the shared flow of events or
 * cancellations.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.AdminEvent
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.server.db.User
import kotlinx.coroutines.flow.SharedFlow

suspend fun sseAdminRegister(bus: SSEBus<AdminEvent>, user: User, params: Unit): SharedFlow<Either<SSEBus.Cancellation, AdminEvent>> =
    bus.register(user.id.value);
