/*
 * Passes the user and project id to ProjectHandler.getProject and returns the handler's result as
 * is.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.ProjectHandler
import kotlin.uuid.Uuid

class GetProject(private val handler: ProjectHandler) {
    suspend operator fun invoke(user: User, id: Uuid) = handler.getProject(user, id)
}
