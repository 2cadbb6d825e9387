/*
 * Unsubscribes a user from the project-event bus by passing the user's id value to disconnect.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.server.db.User
import java.util.concurrent.CancellationException

suspend fun SSEBus<ProjectEvent>.sseDisconnect(user: User, cancellation: CancellationException) = disconnect(user.id.value)
