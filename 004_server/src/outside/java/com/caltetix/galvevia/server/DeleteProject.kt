/*
 * Passes the user and project id to ProjectHandler.deleteProject and returns that call's result
 * unchanged.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.ProjectHandler
import kotlin.uuid.Uuid

class DeleteProject(private val handler: ProjectHandler) {
    suspend operator fun invoke(user: User, id: Uuid) = handler.deleteProject(user, id)
}
