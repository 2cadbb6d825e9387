/*
 * Subscribes a user to the project-event bus, keyed by their id value.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.server.db.User

fun SSEBus<ProjectEvent>.sseRegister(user: User) = register(user.id.value)
